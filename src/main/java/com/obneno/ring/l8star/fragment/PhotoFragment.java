package com.obneno.ring.l8star.fragment;

import android.view.View;
import android.widget.TextView;

import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.camera.SystemCameraProxy;

/**
 * Takes a photo with the camera app or chooses a picture from the gallery, and shows the path of
 * the picture that came back, or that none did.
 */
public class PhotoFragment extends BaseFragment implements View.OnClickListener, SystemCameraProxy.CameraResult {
    private TextView tvContent;

    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_photo;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.photo);
        tvContent = (TextView) getView().findViewById(R.id.tv_content);
        getView().findViewById(R.id.rl_take_photo).setOnClickListener(this);
        getView().findViewById(R.id.rl_choose_picture).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_take_photo) {
            mainActivity.startPhoto(this);
        } else {
            mainActivity.startPicture(this);
        }
    }

    @Override
    public void onSuccess(String path) {
        tvContent.setText(path);
    }

    @Override
    public void onFail() {
        tvContent.setText(R.string.no_picture);
    }
}

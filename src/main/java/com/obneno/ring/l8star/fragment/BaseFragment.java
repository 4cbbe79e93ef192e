package com.obneno.ring.l8star.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.activity.MainActivity;

/**
 * Base of the app's pages: inflates the layout that getResourceId names, binds it through the
 * page's $$ViewBinder, calls init, and unbinds when the view goes. Pages are pushed and popped
 * through MainActivity.
 */
public abstract class BaseFragment extends Fragment {
    protected MainActivity mainActivity;
    protected Context mContext;
    private Unbinder unbinder;

    protected abstract int getResourceId();

    protected abstract void init();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResourceId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public boolean popFragment() {
        return mainActivity.popFragment();
    }

    public void pushFragment(Fragment fragment) {
        mainActivity.pushFragment(this, fragment);
    }

    /**
     * Title bar of the pages that have no view binder: the title, and back to the page before.
     */
    protected void initTitleBar(int titleId) {
        ((TextView) getView().findViewById(R.id.tv_title)).setText(titleId);
        ((ImageView) getView().findViewById(R.id.iv_left)).setImageResource(R.drawable.arrow_left_white);
        getView().findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
    }
}

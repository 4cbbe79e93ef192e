/*
 * Restore-factory page. As soon as its view is set up it shows a confirmation dialog; OK asks
 * MainActivity to restore the ring, and any dismissal of the dialog, confirmed or not, pops the
 * page.
 */
package com.obneno.ring.l8star.fragment;

import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.R;

/**
 * Restore factory settings: asks the user to confirm, then restores the ring through MainActivity
 * and goes back; declining or cancelling the dialog goes back too.
 */
public class RestoreFragment extends BaseFragment {
    public static RestoreFragment newInstance() {
        return new RestoreFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_page;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.restore_factory);
        // The dialog opens each time init runs, which is each time the view is created.
        new MaterialDialog.Builder(mContext)
                .content(getString(R.string.restore_confirm))
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mainActivity.restoreWristband();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        popFragment();
                    }
                })
                .show();
    }
}

/*
 * Shows a non-cancelable agreement dialog, so the player must tap one of its two buttons. Each
 * button first dismisses the dialog and then answers the listener once. Agreeing records the
 * agreement through OperateProvider before the listener hears success.
 */
package com.mivaria.operate.account.protocol;

import android.app.Activity;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * The agreement the player accepts before logging in. Agreeing is remembered on the device and
 * answers success; refusing answers code 5.
 */
public class LoginProtocolModel {

    public static void show(Activity activity, AlListener<Void> listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(Res.getString(Res.string("thee_ope_account_protocol_refuse")), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_account_protocol_refused")));
                })
                .positiveButton(Res.getString(Res.string("thee_ope_account_protocol_agree")), (dialog, which) -> {
                    dialog.dismiss();
                    // Recorded before the listener is answered, so a listener that checks the
                    // agreement already sees it.
                    OperateProvider.getInstance().agreeProtocol();
                    listener.onFinished(AlResult.OK);
                })
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")).cancelable(false)
                .layout(Res.layout("thee_ope_protocol_dialog"));
        // ActionDialog applies the builder's settings (width, buttons, theme, layout) on the given
        // activity.
        new ActionDialog(activity, builder).show();
    }
}

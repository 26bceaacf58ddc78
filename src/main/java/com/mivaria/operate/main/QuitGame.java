/*
 * Shows the exit confirmation dialog and fetches its server-driven content. show sets the static
 * quitting flag so repeated requests are ignored until the dialog's onCreate clears it. It then
 * builds the dialog from the cached QuitGameModel, or first runs fetchModel, which caches the
 * model and downloads the banner icon. The model's left and right button JSON set the labels, and
 * each button's func picks exiting the process, running an action or just closing. Every click
 * records EventId attributes and calls EventReport.reportExitPopup.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class QuitGame {

    /**
     * Static cache shared by all dialogs, filled by fetchModel or setQuitGameModel; while null the
     * dialog uses built-in texts and actions.
     */
    private static QuitGameModel quitGameModel;
    /**
     * Set only after the icon file is written successfully; while null the dialog shows the
     * bundled icon.
     */
    private static String iconPath;
    private static NetworkImageView iconView;
    private static ActionDialog dialog;
    /**
     * Blocks stacked dialogs: set in show and cleared only in the dialog's onCreate.
     */
    private static boolean quitting = false;

    private AlWebView webView;
    final static String exitPopupUrl = ApiProvider.BASE_URL + "game-exitPopup";

    /**
     * Held per instance, and each show builds a new QuitGame, so the one-second throttle applies
     * within a single dialog.
     */
    private long lastClickTime;

    /**
     * Returns true for a tap under 1000 ms after the last accepted one: accepted at 5000, a tap at
     * 5800 is ignored and lastClickTime stays 5000, while a tap at 6000 is accepted.
     */
    private boolean isRapidClick() {      //防连点
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void show(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        if (quitting) return;
        quitting = true;
        // With no cached model the request runs first and the dialog is built in its callback,
        // with a model that may still be null after a failed request.
        if (quitGameModel == null) {
            fetchModel(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    new QuitGame().buildDialog(activity, listener, quitGameModel);
                }
            });
        } else new QuitGame().buildDialog(activity, listener, quitGameModel);
    }


    private void buildDialog(final Activity activity, final TheeOperate.OnQuitGameListener listener, final QuitGameModel quitModel) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(quitModel == null ? Res.getString(Res.string("thee_ope_quit_game")) : quitModel.leftButtonJson.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventId.EventAttribute.exitPopupClick = Res.getString(Res.string("thee_ope_event_id_exit_pop_left_button"));
                        OperateProvider.getInstance().getTracker().onQuit();

                        dialog.dismiss();
                        // A left func of kill_process, or no model at all, goes to the exit
                        // branch; any other func either runs the 3387APP action or just closes.
                        if (quitModel != null && !"kill_process".equals(quitModel.leftButtonJson.optString("func"))) {
                            if ("3387APP".equals(quitModel.leftButtonJson.optString("func"))) {
                                EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                // The enter object becomes an action model, and its payload gets
                                // an extra object holding a data object before the trace is added,
                                // so both exist even if the server sent none.
                                OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                                model.parse(quitModel.leftButtonJson.optJSONObject("enter"));
                                try {
                                    JSONObject exObj = model.payload.optJSONObject("extra");
                                    if (exObj == null) {
                                        exObj = new JSONObject();
                                        model.payload.put("extra", exObj);
                                    }
                                    if (exObj.optJSONObject("data") == null) {
                                        exObj.put("data", new JSONObject());
                                    }
                                    exObj.put("intent_external_trace",
                                            new FromPathBuilder()
                                                    .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name", quitModel.leftButtonJson.optString("name"))
                                                    .build());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                OperateActionImpl.execute(activity, model);

                                // The player stays in the game, so the listener gets false.
                                listener.onQuitGame(false);
                            } else {
                                EventId.EventAttribute.exitPopupResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                listener.onQuitGame(false);
                            }
                        } else {
                            EventId.EventAttribute.exitPopupResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                            // Exit waits 600 ms on the main thread, and ApiMain.exitGame runs
                            // before the listener hears true.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiMain.exitGame(activity);
                                    listener.onQuitGame(true);
                                }
                            }, 600L);
                        }
                        // Runs after every branch, once the attribute for the chosen path has been
                        // set.
                        EventReport.reportExitPopup();
                    }
                }).positiveButton(quitModel == null ? Res.getString(Res.string("thee_ope_quit_more_game")) : quitModel.rightButtonJson.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventId.EventAttribute.exitPopupClick = Res.getString(Res.string("thee_ope_event_id_exit_pop_right_button"));
                        dialog.dismiss();
                        // The right func is tested in the order 3387APP, kill_process, dismiss;
                        // any other value, or no model, opens VendingAppAction with the more-games
                        // label as its source.
                        if (quitModel != null && "3387APP".equals(quitModel.rightButtonJson.optString("func"))) {
                            EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                            model.parse(quitModel.rightButtonJson.optJSONObject("enter"));
                            try {
                                JSONObject exObj = model.payload.optJSONObject("extra");
                                if (exObj == null) {
                                    exObj = new JSONObject();
                                    model.payload.put("extra", exObj);
                                }
                                if (exObj.optJSONObject("data") == null) {
                                    exObj.put("data", new JSONObject());
                                }
                                exObj.put("intent_external_trace",
                                        new FromPathBuilder()
                                                .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name", quitModel.rightButtonJson.optString("name"))
                                                .build());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OperateActionImpl.execute(activity, model);
                            listener.onQuitGame(false);
                        } else if (quitModel != null && "kill_process".equals(quitModel.rightButtonJson.optString("func"))) {
                            EventId.EventAttribute.exitPopupResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiMain.exitGame(activity);
                                    listener.onQuitGame(true);
                                }
                            }, 600L);
                        } else if (quitModel != null && "dismiss".equals(quitModel.rightButtonJson.optString("func"))) {
                            EventId.EventAttribute.exitPopupResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                            listener.onQuitGame(false);
                        } else {

                            new VendingAppAction()
                                    .from(Res.string("thee_ope_vending_app_from_exit_pop_btn"), "name", Res.getString(Res.string("thee_ope_quit_more_game")))
                                    .build().start(activity);
                            EventId.EventAttribute.exitPopupResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                            listener.onQuitGame(false);
                        }
                        EventReport.reportExitPopup();
                    }
                }).theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")).cancelable(true)
                .layout(Res.layout("thee_ope_quit_dialog"));
        // Views are looked up from the Dialog passed to onCreate; the static dialog and iconView
        // fields are replaced by each new dialog.
        dialog = new ActionDialog(activity, builder) {
            @Override
            protected void onCreate(Bundle savedInstanceState, Dialog d) {
                super.onCreate(savedInstanceState, d);
                // the dialog is up, so a later quit request may show it again
                quitting = false;
                iconView = d.findViewById(Res.id("titleIv"));
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // An empty icon path means no download succeeded, so the bundled drawable is used;
                // otherwise the saved file is turned into a BitmapDrawable.
                if (TextUtils.isEmpty(getIconPath())) {
                    iconView.setLocalImage(Res.drawable("thee_ope_ic_quit_game_icon"));
                } else {
                    iconView.setImageDrawable(new BitmapDrawable(activity.getResources(), getIconPath()));
                }
                webView = d.findViewById(Res.id("contentView"));
                webView.fillParent();
                // Without a model the web view stays empty.
                if (quitModel != null) {
                    webView.loadDataWithBaseURL(null, wrapImageHtml(quitModel.imageUrl), "text/html", "utf-8", null);
                }
                // tapping the banner opens its target
                webView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openBanner(activity);
                    }
                    // Returning false leaves the touch unconsumed, so the web view still handles
                    // it.
                    return false;
                });
            }
        };
        dialog.show();
    }

    private String wrapImageHtml(String imageUrl) {
        // Wraps the image in a zero-margin page sized to the view so that object-fit cover fills
        // it; the URL is inserted unchanged.
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "    <title>img</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <img src=\"" + imageUrl + "\" style=\"width: 100%; height: 100%; display:block; object-fit: cover;\">\n" +
                "</body>\n" +
                "</html>";
    }

    private void openBanner(Activity activity) {
        // Touch-up events within a second of the last accepted one are dropped.
        if (isRapidClick())
            return;
        EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
        EventId.EventAttribute.exitPopupClick = Res.getString(Res.string("thee_ope_event_id_exit_pop_banner"));
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        // With a model, its enter JSON drives the action and the trace records only the banner
        // source, while the buttons also add a name; without a model the default vending action
        // opens.
        if (QuitGame.quitGameModel != null) {
            model.parse(QuitGame.quitGameModel.enterJson);
            try {
                JSONObject exObj = model.payload.optJSONObject("extra");
                if (exObj == null) {
                    exObj = new JSONObject();
                    model.payload.put("extra", exObj);
                }
                if (exObj.optJSONObject("data") == null) {
                    exObj.put("data", new JSONObject());
                }
                exObj.put("intent_external_trace",
                        new FromPathBuilder()
                                .append(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_banner")))
                                .build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OperateActionImpl.execute(activity, model);
        } else {
            new VendingAppAction()
                    .from(Res.string("thee_ope_vending_app_from_exit_pop_banner"))
                    .build().start(activity);
        }

        EventReport.reportExitPopup();
    }

    public static void loadExitPopup() {
        fetchModel(null);
    }

    private static void fetchModel(final AlListener<Void> callback) {
        // The common params are posted as the body, and the reply is parsed into a QuitGameModel.
        ChainedMap<String, String> params = OperateProvider.getInstance().getCommonParams();
        Request.post()
                .api(exitPopupUrl)
                .body(params)
                .execute(QuitGameModel.class, new AlListener<QuitGameModel>() {
                    @Override
                    public void onFinished(AlResult<QuitGameModel> result) {
                        // The cache is overwritten even with null, so a failed request clears an
                        // earlier model.
                        QuitGame.quitGameModel = result.data();
                        if (QuitGame.quitGameModel != null) {
                            EventId.EventAttribute.exitPopupId = QuitGame.quitGameModel.pageId;

                            File file = AlContext.appContext().getExternalFilesDir(null);
                            if (file != null) {
                                // The file name keeps the image URL's text after its last dot, so
                                // a URL ending in banner.png gives exit_icon/exit.png under the
                                // external files directory; a URL with no dot is appended whole.
                                String iconPath = SdkFileIO.join(SdkFileIO.join(file.getAbsolutePath(), "exit_icon"), (QuitGame.quitGameModel == null ? "" : "exit." + QuitGame.quitGameModel.imageUrl.substring(QuitGame.quitGameModel.imageUrl.lastIndexOf(".") + 1)));
                                if (!TextUtils.isEmpty(iconPath)) {
                                    downloadIcon(iconPath, QuitGame.quitGameModel.imageUrl, new AlListener<Void>() {
                                        @Override
                                        public void onFinished(AlResult<Void> result) {
                                            if (result.success()) {
                                                QuitGame.iconPath = iconPath;
                                            }
                                            if (callback != null)
                                                callback.onFinished(result);
                                        }
                                    });
                                    // Returning here leaves the callback to the download result,
                                    // so it is invoked exactly once either way.
                                    return;
                                }
                            }
                        }
                        // Reached when the model or the external directory is missing; the
                        // callback then gets null instead of a result.
                        if (callback != null)
                            callback.onFinished(null);
                    }
                });
    }

    private static void downloadIcon(final String path, String realUrl, final AlListener<Void> listener) {
        Request.get()
                .api(realUrl)
                .header("referer", "https://sdk.operator.example")
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // Only a non-null response is written; a missing one reports AlResult.BAD.
                        if (result.data() != null) {
                            writeFile(path, result.data().data(), listener);
                        } else {
                            listener.onFinished(AlResult.BAD);
                        }
                    }
                });
    }

    private static void writeFile(String filePath, byte[] data, AlListener<Void> listener) {
        File file = new File(filePath);
        // touchIfNeed must succeed before writing; the whole byte array is written, and OK is
        // reported only after flush.
        if (SdkFileIO.touchIfNeed(file)) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data, 0, data.length);
                fos.flush();
                listener.onFinished(AlResult.OK);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFinished(AlResult.BAD);
            }
        } else if (listener != null) {
            listener.onFinished(AlResult.BAD);
        }
    }

    public static String getIconPath() {
        return iconPath;
    }

    public static NetworkImageView getIconView() {
        return iconView;
    }

    /**
     * Replaces the cache and returns the same model, so a caller can assign and use it in one
     * expression.
     */
    public static QuitGameModel setQuitGameModel(QuitGameModel qgm) {
        quitGameModel = qgm;
        return qgm;
    }

    public static QuitGameModel getQuitGameModel() {
        return quitGameModel;
    }

    /**
     * Fields are package-private and filled only by parse; a button or enter object is null when
     * its key is absent.
     */
    public static class QuitGameModel implements ResponseModel {
        String pageId;
        String title, imageUrl;
        JSONObject leftButtonJson, rightButtonJson, enterJson;

        @Override
        public boolean isSuccess(int responseCode, JSONObject result) {
            // A response counts as success when code equals 0 and result is not empty, as checked
            // by JSONLint.
            return new JSONLint().same(0, "code").notEmpty("result").on(result);
        }

        @Override
        public void parse(JSONObject json) {
            // optString yields an empty string for missing keys, so the text fields are never null
            // after parse.
            pageId = json.optString("id");
            title = json.optString("title");
            imageUrl = json.optString("image");
            enterJson = json.optJSONObject("enter");
            leftButtonJson = json.optJSONObject("left_button");
            rightButtonJson = json.optJSONObject("right_button");
        }
    }
}

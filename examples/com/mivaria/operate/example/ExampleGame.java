/*
 * Calls the SDK from an activity in the order its steps depend on each other. Login starts only
 * inside initialize's callback, and the role info is sent only inside login's callback, whatever
 * success flag each answer carries. Pressing back asks ApiMain to quit and prints the answer.
 */
package com.mivaria.operate.example;

import android.app.Activity;
import android.os.Bundle;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.main.ApiMain;

/**
 * A game as it calls the SDK: initialize, then login, then its role info; back asks to quit.
 * It prints what the SDK answers.
 */
public class ExampleGame extends Activity {

    /**
     * PlayExample registers the same id with its server, so the two must match.
     */
    public static final String GAME_ID = "example-game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiMain.initialize(this, new TheeOptions(GAME_ID, "example"), (success, code, message) -> {
            System.out.println("[game] initialize: " + success + " " + code + " " + message);
            ApiMain.login(this, (ok, loginCode, loginMessage, user) -> {
                System.out.println("[game] login: " + ok + " " + loginCode + " " + loginMessage + " " + user);
                TheeRoleInfo role = new TheeRoleInfo();
                role.serverId = "s1";
                role.roleId = "r1";
                role.roleName = "Knight";
                role.roleLevel = 1;
                ApiMain.sendRoleInfo(role, (sent, roleCode, roleMessage) ->
                        System.out.println("[game] sendRoleInfo: " + sent + " " + roleCode + " " + roleMessage));
            });
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key alone does not finish the activity
        // here.
        ApiMain.quitGame(this, quit -> System.out.println("[game] quitGame: " + quit));
    }
}

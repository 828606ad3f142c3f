/*
 * Stores a button label together with a callback, and runs that callback when asked.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * A button message paired with the action that runs when the button is pressed.
 * */
@PublicAPI
public class RalnevanBankButtonAction {
    private IOnButtonClickAction buttonClickedAction;
    private String buttonMessage;

    public RalnevanBankButtonAction(String buttonMessage, IOnButtonClickAction clickAction) {
        this.buttonMessage = buttonMessage;
        this.buttonClickedAction = clickAction;
    }

    public void runAction() {
        // The action is not checked in the constructor, so a null one fails only when runAction is
        // called.
        this.buttonClickedAction.onButtonClicked();
    }

    public String getMessage() {
        return this.buttonMessage;
    }

    @PublicAPI
    public interface IOnButtonClickAction {
        void onButtonClicked();
    }
}

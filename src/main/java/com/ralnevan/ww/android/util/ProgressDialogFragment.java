package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Window;

/**
 * Platform progress window
 */
public class ProgressDialogFragment extends DialogFragment {
	
	/**
	 * Key to look up in dialog's arguments bundle. Indicates whether to show
	 * indeterminate progress. Default is true.
	 */
	public static final String ARGUMENT_INDETERMINATE = "indeterminate";
	
	private String mMessage = null;
	/**
	 * Until this is true, setMessage and setProgress only store their values, and onStart applies
	 * them.
	 */
	private boolean mDialogAvailable = false;	// true once the dialog has been started in onStart()
	private int mRequestedProgress = 0;
	
	public ProgressDialogFragment() {
		// We don't want this dialog to be cancelable.
		setCancelable(false);
	}
	
	/**
	 * Returns a new instance of a progress dialog fragment.
	 * 
	 * @return a new instance of a progress dialog fragment.
	 */
	public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        return frag;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Should the dialog have an indeterminate type?
		boolean indeterminate = true;
		Bundle args = getArguments();
		if (args != null) {
			// A missing arguments bundle or key means indeterminate, so a plain newInstance()
			// shows a spinner.
			indeterminate = args.getBoolean(ARGUMENT_INDETERMINATE, true);
		}
		
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(RalnevanResources.string(getActivity(), "ralnevan_please_wait")));
		
		// Determinate (e.g. downloading a file) or indeterminate (e.g. login)?
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(indeterminate);
		
		// Not cancelable, if touched outside of the dialog
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				      // Swallows only the search key so it cannot act on the dialog; other keys
				      // fall through, and back is already blocked by setCancelable(false).
				      return keyCode == KeyEvent.KEYCODE_SEARCH ? true : false;
				}
            });
		return dialog;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		mDialogAvailable = true;
		
		// Apply specified message and progress, if available
		setMessage(mMessage);
		// The progress is reapplied here because any call made before the dialog started was only
		// remembered.
		setProgress(mRequestedProgress);
	}
	
	/**
	 * Sets the message on the progress dialog.
	 * @param message String which defines the message to be shown.
	 */
	public void setMessage(String message) {
		ProgressDialog dialog = ((ProgressDialog)this.getDialog());
		// A null message is stored but never pushed, so the dialog keeps the default "please wait"
		// text from onCreateDialog.
		if (
				(message != null) &&
				(mDialogAvailable) &&
				(dialog != null)
			) {
			dialog.setMessage(message);
		}
		this.mMessage = message;
	}
	
	/**
	 * Sets the progress of a horizontal progress dialog. The progress will be remembered
	 * if there is currently no dialog, which can be used (Ex. dialog is currently
	 * being suspended but will show the progress, when the next time it will be shown.)
	 * @param progress The progress value 0..100 to be set.
	 */
	public void setProgress(int progress) {
		ProgressDialog dialog = ((ProgressDialog)this.getDialog());
		
		mRequestedProgress = progress;
		if (
				(mDialogAvailable) &&
				(dialog != null)
			) {
			dialog.setProgress(progress);
		} else if (
				(dialog != null) &&
				(progress == 100)
			) {
			dismissAllowingStateLoss();
		}
	}

	/**
	 * Gets the last requested / currently representable progress
	 * @return current progress state (percentage)
	 */
	public int getProgress() {
		return mRequestedProgress;
	}
	
	public void reset() {
		// Only the progress is cleared; the stored message and started flag are kept.
		mRequestedProgress = 0;
	}

	/**
	 * Dismisses the dialog and removes this fragment even after the host saved its state.
	 */
	public void dismissAllowingStateLoss() {
		if (getDialog() != null) {
			getDialog().dismiss();
		}
		if (getFragmentManager() != null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}

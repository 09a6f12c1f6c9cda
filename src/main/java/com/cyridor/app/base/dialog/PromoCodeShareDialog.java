/*
 * Shows the user's referral promo code and lets them copy it to the clipboard or email it with an
 * optional message. The constructor reads the referral campaign from the voucher manager. init
 * fills and wires the views that fetchViews looked up, so fetchViews must run first. Every edit of
 * the email field re-runs refresh, which enables Send only when the address matches sRFC2822.
 * Sending shows a tagged progress dialog and calls sendInvite; on success it clears the fields and
 * dismisses with a toast, and on failure it shows an error dialog while this dialog stays open.
 */
package com.cyridor.app.base.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.services.VoucherService$VoucherSendInviteCallback;
import com.cyridor.unicab.app.R;

import java.util.regex.Pattern;

public class PromoCodeShareDialog extends CustomAlertDialog {
	
	/**
	 * showLoading and hideLoading share this tag, so the hide call closes the same progress dialog
	 * the show call opened.
	 */
	private String DIALOG_TAG = "PROMO_CODE_SHARE_LOADING";
	
	private TextView mPromoCodeDescriptionTextView;
	private TextView mPromoCodeTextView;
	EditText mEmailEditText;
	EditText mMessageEditText;
	private Button mCopyButton;
	private Button mSendButton;
	private Button mBackButton;
	
	final CampaignInfo mReferralCampaignInfo;
	
	public PromoCodeShareDialog(CyriDorAppBase app, FragmentActivity fragmentActivity) {
		super(app, fragmentActivity, R.layout.alert_dialog_promo_code_share);
		// If there is no referral campaign there is nothing to share, so the dialog dismisses
		// itself at once.
		mReferralCampaignInfo = mApp.getClientSessionManager().getVoucherManager().getReferralCampaignInfo();	
		if (mReferralCampaignInfo == null) {
			dismiss();
		}
	}

	@Override
	protected void fetchViews(View v) {
		mPromoCodeDescriptionTextView = (TextView) v.findViewById(R.id.alert_dialog_promo_code_share_text_view_promo_code_description);
		mPromoCodeTextView = (TextView) v.findViewById(R.id.alert_dialog_promo_code_share_text_view_promo_code);
		mEmailEditText = (EditText) v.findViewById(R.id.alert_dialog_promo_code_share_edit_text_email);
		mMessageEditText = (EditText) v.findViewById(R.id.alert_dialog_promo_code_share_edit_text_message);
		mCopyButton = (Button) v.findViewById(R.id.alert_dialog_promo_code_share_button_copy);
		mSendButton = (Button) v.findViewById(R.id.alert_dialog_promo_code_share_button_send);
		mBackButton = (Button) v.findViewById(R.id.alert_dialog_promo_code_share_button_back);
	}

	@Override
	protected void init() {
		// The copy button copies this text view's text, which holds the campaign code set here.
		mPromoCodeTextView.setText(mReferralCampaignInfo.code);
		mPromoCodeDescriptionTextView.setText(mReferralCampaignInfo.message);
		
		mCopyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				copyToClipboard(mPromoCodeTextView.getText().toString());
			}
		});
		
		mEmailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after each edit, so the Send button's enabled state follows the current
				// address.
				refresh();
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		
		// Sets the starting state. An empty field fails the pattern because the local part needs
		// at least one character, so Send starts disabled.
		refresh();
	}
	
	final void sendEmail() {
		// Declared final because the success callback reuses it in the toast text.
		final String email = mEmailEditText.getText().toString();
		String message = mMessageEditText.getText().toString();
		
		showLoading();
		
		mApp.getClientSessionManager().getVoucherManager().sendInvite(email, message, 
				mReferralCampaignInfo.code, new VoucherService$VoucherSendInviteCallback() {

			@Override
			public void onSuccess() {
				// Clearing the email before refresh disables Send again, since empty text fails
				// the pattern.
				mEmailEditText.setText("");
				mMessageEditText.setText("");
				refresh();
				hideLoading();
				dismiss();
				mApp.getInterfaceManager().showToast(mApp.getString(R.string.Invite_was_sent_to) + " " + email);
			}
			
			@Override
			public void onFailure(int reason) {
				// The numeric failure reason is appended to the Error string. For example, reason
				// 3 gives the Error text followed by " 3".
				final CustomConfirmDialog dialog = CustomConfirmDialog.newInstance(mApp.getString(R.string.Error) + " " + reason, mApp.getString(R.string.Unable_to_send_invite), null);
				 
		        dialog.setCallback(new CustomConfirmDialog$ConfirmListener() {
		            @Override
		            public void OnConfirm() {
		                dialog.dismiss();
		            }

		            @Override
		            public void OnDestroyed() {}
		        });

		        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		        dialog.show(transaction, "dialog"); 
		        
		        // The progress dialog is hidden only after the error dialog is queued. The share
		        // dialog is not dismissed, so the typed address and message remain for another
		        // try.
		        hideLoading();
			}
		});
	}
	
	@Override
	protected void onDismiss() {
	}

	@Override
	protected void onCancel() {
	}
	
	private static final Pattern sRFC2822 = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*" + "@"
                    + "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");
	
	final void refresh() {
		if (verifyEmail()) {
			mSendButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
		}
	}
	
	private boolean verifyEmail() {
		String line = mEmailEditText.getText().toString();
		return sRFC2822.matcher(line.toLowerCase()).matches();
	}
	
	final void copyToClipboard(String s) {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // "simple text" is only the clip's description label; the copied content is s.
        ClipData clip = ClipData.newPlainText("simple text",s);
        clipboard.setPrimaryClip(clip);
	}
	
	private void showLoading() {
        mApp.getInterfaceManager().showProgressDialog(DIALOG_TAG, mApp.getString(R.string.sending_email_ppp), false, new ProgressDialogListener() {
            @Override
            public void onComplete(boolean success) {
            }
        });
    }

    /**
     * Uses the same tag as showLoading, so it closes the progress dialog that sendEmail opened.
     */
    final void hideLoading() {
        mApp.getInterfaceManager().hideProgressDialog(DIALOG_TAG);
    }

}

/*
 * Builds one custom alert dialog from the dialog_alert layout and offers one show method per
 * situation. Each show method fills the same title, message, icon and OK/cancel buttons, then
 * displays the dialog. The order is always the same: initOneButton or initTwoButton sets the
 * button labels, the listener setters attach click handlers, and initPopup writes the texts and
 * icon and ends by calling show, so it has to run last. When a caller gives no listener,
 * oneButtonListener is attached so OK only dismisses. The dialog starts non-cancelable, so back
 * press and outside touches do not close it unless showDKTCAppPopup turns that on.
 */
package com.pririlio.onconnect.dialog;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;

public class PririlioAlertDialog extends BaseDialog {

	/**
	 * Views are looked up once in the constructor and reused by every show method, so whatever one
	 * show call sets stays on the instance until a later call changes it.
	 */
	private final TextView mTvInfo;
	private final TextView mTvTitle;
	private final ImageView mIcon;
	private final Button mBtnOk;
	private final Button mBtnCancel;

	/**
	 * Construct the dialog
	 * @param context current context
	 */
	public PririlioAlertDialog(Activity context) {
		super(context, 0);
		this.mContext = context;
		
		// The no-title feature has to be requested before setContentView; the layout brings its
		// own title view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert);
		// With these off, the dialog closes only through button handlers or a direct dismiss call.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		mTvInfo = (TextView) findViewById(R.id.tv_info);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mIcon = (ImageView) findViewById(R.id.icon_dialog);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
	}

	/* Specific popups */
	
	public void showUpdateFirmware() {
		// One-button form: OK gets the default label, cancel is hidden, and a click only
		// dismisses.
		initOneButton();
		setOnClickListenerBtnOk(oneButtonListener);
		initPopup(getString(R.string.LightboxNewFirmwareAvailableTitle),
				getString(R.string.LightboxNewFirmwareAvailableText),
				R.drawable.ic_lb_maj_dispo);
	}
	
	/**
	 * Caller listeners are attached as they are, so the dialog stays open after a click unless the
	 * listener dismisses it.
	 */
	public void showQuitMyPririlioActivity(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(null,
				getString(R.string.LightboxQuitMyPririlio),
				R.drawable.ic_lb_quitter);
	}
	
	public void showStravaCompatible(final OnClickListener listenerOk, final OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonLogin), getString(R.string.ButtonLater));
		
		// OK runs the caller's listener first and then dismisses; listenerOk must not be null
		// here.
		setOnClickListenerBtnOk(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listenerOk.onClick(v);
				dismiss();
			}
		});
		
		// With a cancel listener, the dialog dismisses before calling it; without one, cancel only
		// dismisses.
		if (listenerCancel != null) {
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					listenerCancel.onClick(v);
				}
			});
		} else {		
			setOnClickListenerBtnCancel(oneButtonListener);
		}
		initPopup(getString(R.string.LightboxStravaCompatibleTitle),
				getString(R.string.LightboxStravaCompatibleText),
				R.drawable.img_strava_compatible);
	}
	
	/**
	 * Delegates with a null listener, which makes OK only dismiss.
	 */
	public void showBluetoothDisable(String productName) {
		showBluetoothDisable(productName, null);
	}
	
	/**
	 * The product name is inserted into the message text through the format argument.
	 */
	public void showBluetoothDisable(String productName, OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxBluetoothDisabledTitle),
				getString(R.string.LightboxBluetoothDisabledText, productName),
				R.drawable.ic_lb_pb_bluetooth);
	}
	
	public void showBluetoothNotAvailable(String productName) {
		showBluetoothNotAvailable(productName, null);
	}
	
	public void showBluetoothNotAvailable(String productName, OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxBluetoothNotAvailableTitle),
				getString(R.string.LightboxBluetoothNotAvailableText, productName),
				R.drawable.ic_lb_pb_bluetooth);
	}
	
	public void showLowBattery(String deviceName) {
		showLowBattery(deviceName, null);
	}
	
	public void showLowBattery(String deviceName, OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxLowBatteryTitle),
				getString(R.string.LightboxLowBatteryText, deviceName),
				R.drawable.ic_lb_pb_batterie);
	}
	
	public void showInternetError() {
		showInternetError(null);
	}
	
	public void showInternetError(OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxNoInternetConnectionTitle),
				getString(R.string.LightboxNoInternetConnectionText),
				R.drawable.ic_lb_pb_connexion);
	}
	
	/**
	 * Unlike the overload that takes a state, these listeners are attached unwrapped, so closing
	 * the dialog is up to the caller.
	 */
	public void showGpsError(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.LightboxNoGpsOKBtn), getString(R.string.LightboxNoGpsCancelBtn));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.LightboxNoGpsConnectionTitle),
				getString(R.string.LightboxNoGpsText),
				R.drawable.ic_lb_pb_connexion);
	}
	
	/**
	 * 
	 * @param listenerOk Listener
	 * @param gpsState State 0 -> Gps disabled, 1 -> Gps not authorized
	 */
	public void showGpsError(final OnClickListener listenerOk, int gpsState) {
		// Both buttons are set up first; state 1 below switches back to a single button.
		initTwoButton(getString(R.string.LightboxNoGpsOKBtn), getString(R.string.LightboxNoGpsCancelBtn));
		// OK dismisses before passing the click to the caller.
		OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listenerOk.onClick(v);
			}
		};

		OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		
		setOnClickListenerBtnOk(okListener);
		setOnClickListenerBtnCancel(cancelListener);
			
		String infoText = "";
		// State 0 shows the enabled-GPS text with both buttons. State 1 shows the authorization
		// text with one OK that only dismisses, so listenerOk is not called in that case. Any
		// other value, for example 5, falls back to the generic no-GPS text with both buttons.
		switch(gpsState) {
		case 0:
			infoText = getString(R.string.LightboxNoGpsEnabledText);
			break;
		case 1:
			infoText = "";
			infoText += mContext.getString(R.string.LightBoxNoGpsAuthorizedText);
			// Hides cancel and resets OK's label; the OK handler set above is replaced by the next
			// call.
			initOneButton();
			setOnClickListenerBtnOk(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Just dismiss
					dismiss();
				}
			});
			break;
		default:
			infoText = getString(R.string.LightboxNoGpsText);
			break;
		}
		
		initPopup(getString(R.string.LightboxNoGpsConnectionTitle),
				infoText,
				R.drawable.ic_lb_pb_connexion);
	}	
	
	public void showGetAllActivitiesError(OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxNoWorkoutsTitle),
				getString(R.string.LightboxNoWorkoutsText),
				R.drawable.s9_icon_error);
	}
	
	public void showDeleteWorkoutError(OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxNoWorkoutsTitle),
				getString(R.string.LightboxErrorDeleteWorkoutsText),
				R.drawable.s9_icon_error);
	}
	
	public void showShareWorkoutError(OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		initPopup(getString(R.string.LightboxNoWorkoutsTitle),
				getString(R.string.LightboxErrorShareWorkoutText),
				R.drawable.s9_icon_error);
	}
	
	/**
	 * deviceName must be non-null because equals is called on it. Names other than the two matched
	 * leave drawable at 0, and initPopup then keeps whatever icon the view already shows.
	 */
	public void showConnectProblem(String deviceName, String productName, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonRetry), getString(R.string.ButtonHome));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		
		int drawable = 0;
		if (deviceName.equals("ONmove")) {
			drawable = R.drawable.ic_lb_pb_connex_tel_prod;
		} else if (deviceName.equals("Scale 700")) {
			drawable = R.drawable.ic_lb_pb_connexion_scale;
		}
		initPopup(getString(R.string.LightboxConnectionIssueTitle, deviceName, productName),
				getString(R.string.LightboxConnectionIssueText, deviceName, productName),
				drawable);
	} 
	
	public void showDeviceBusyProblem(String deviceName, String productName, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonInstructions), getString(R.string.ButtonHome));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		
		int drawable = 0;
		if (deviceName.equals("ONmove")) {
			drawable = R.drawable.ic_lb_pb_connex_tel_prod;
		} else if (deviceName.equals("Scale 700")) {
			drawable = R.drawable.ic_lb_pb_connexion_scale;
		}
		// The instructions button label is passed into the message so the text names the same
		// label as the OK button.
		initPopup(getString(R.string.LightboxCommandAlreadyInProgressTitle),
				getString(R.string.LightboxCommandAlreadyInProgressText, getString(R.string.ButtonInstructions)),
				drawable);
	}
	
	public void showConnectNewProduct(String productName, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.LightboxConnectNewDeviceTitle),
				getString(R.string.LightboxConnectNewDeviceText, productName),
				R.drawable.ic_lb_nouveau_produit);
	}
	
	public void showDeleteActivity(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(null,
				getString(R.string.LightboxDeviceActivitiesDeletingConfirmationText),
				R.drawable.ic_lb_supp);
	}
	
	public void showDeleteMyPririlioActivity(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(null,
				getString(R.string.LightboxDeviceActivitiesDeletingConfirmationTextMyPririlio),
				R.drawable.ic_lb_supp);
	}
	
	public void showFastFixUpdateError(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonRetry), getString(R.string.ButtonLater));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.LightboxErrorFastFixUploadTitle),
				getString(R.string.LightboxErrorFastFixUploadText),
				R.drawable.ic_lb_erreur_maj);
	}
	
	/**
	 * productName fills two placeholders of the message, one before and one after goalName.
	 */
	public void showBadProfil(final String productName, String goalName, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.HomeSupportButton), getString(R.string.ButtonOK));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(null,
				getString(R.string.DialDetailBadProfil, productName, goalName, productName),
				R.drawable.ic_lb_gestion_profils);
	}
	
	public void showScaleGetWeightOk(String weightStr, String unit, int lastNumber, OnClickListener listener) {
		initOneButton();
		if (listener == null) {
			setOnClickListenerBtnOk(oneButtonListener);
		} else {
			setOnClickListenerBtnOk(listener);
		}
		// Set after initOneButton so this label replaces the default OK text.
		mBtnOk.setText(R.string.LightboxSynchroBalanceSuccessButtonTitle);
		// A lastNumber of 0 shows the text that includes weightStr and unit; any other value shows
		// the generic success text without them.
		initPopup(null,
				(lastNumber == 0) ? getString(R.string.LightboxSynchroBalanceSuccessTextFirstWeight, weightStr, unit) : getString(R.string.LightboxSynchroBalanceSuccessText),
				R.drawable.img_weight_memorized);
	}
	
	public void showScaleDeleteProfile(String nickname, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.LightboxEraseBalanceProfilTitle, nickname),
				getString(R.string.LightboxEraseBalanceProfilText),
				R.drawable.ic_lb_ecrasement_profil);
	}
	
	/**
	 * With a null title and icon id 0, the title view is hidden and the icon is left as it is; the
	 * title string resource is used as the message body.
	 */
	public void showErrorLoadWebView() {
		initOneButton();
		setOnClickListenerBtnOk(oneButtonListener);
		initPopup(null,
				getString(R.string.LightboxErrorWebViewTitle),
				0);
	}
	
	public void showDetectNewProduct(int productType, OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		// drawable and idText get values only when productType equals one of the two type
		// constants below.
		int drawable = 0;
		int idText = 0;
		// 2000: ONmove, 2001: Scale
		if (productType == OnMove200.ONMOVE200_TYPE) {
			drawable = R.drawable.ic_lb_nouveau_produit;
			idText = R.string.LightboxDetectNewProductDescriptionOnMove;
		} else if (productType == OnScale700.ONSCALE700_TYPE) {
			drawable = R.drawable.ic_lb_remplace_produit;
			idText = R.string.LightboxDetectNewProductDescriptionOnScale;
		}
		initPopup(getString(R.string.LightboxDetectNewProductTitle),
				getString(idText),
				drawable);
	}
	
	public void showWeightAgain(OnClickListener listenerOk, OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.ButtonYes), getString(R.string.ButtonNo));
		setOnClickListenerBtnOk(listenerOk);
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.ScaleSynchroOverwriteDayWeightTitle),
				getString(R.string.ScaleSynchroOverwriteDayWeightDescription),
				0);
	}
	
	/**
	 * In maintenance mode there is one button, its label is replaced with the confirm text, and
	 * the dialog stays non-cancelable. Otherwise both buttons show, and back press or an outside
	 * touch also closes it.
	 */
	public void showDKTCAppPopup(boolean isMaintenance, OnClickListener listenerOk, OnClickListener listenerCancel) {
		if(isMaintenance) {
			initOneButton();
			mBtnOk.setText(R.string.DKTCPopupButtonConfirm);
		} else {
			initTwoButton(getString(R.string.DKTCPopupButtonConfirm), getString(R.string.DKTCPopupButtonCancel));
			setCancelable(true);
			setCanceledOnTouchOutside(true);
		}
		setOnClickListenerBtnOk(listenerOk);
		// The cancel listener is attached even when that button is hidden.
		setOnClickListenerBtnCancel(listenerCancel);
		initPopup(getString(R.string.DKTCPopupTitle),
				getString(R.string.DKTCPopupMessage),
				R.drawable.ic_dktc_app);
	}
	
	
	/* Private methods */
	
	private void setOnClickListenerBtnOk(OnClickListener listener) {
		mBtnOk.setOnClickListener(listener);
	}
	
	private void setOnClickListenerBtnCancel(OnClickListener listener) {
		mBtnCancel.setOnClickListener(listener);
	}
	
	/**
	 * Hides the cancel button; initTwoButton only sets labels and does not change its visibility.
	 */
	private void initOneButton() {
		mBtnOk.setText(getString(R.string.ButtonOK));
		mBtnCancel.setVisibility(View.GONE);
	}
	
	private void initTwoButton(String btnOkString, String btnCancelString) {
		mBtnOk.setText(btnOkString);
		mBtnCancel.setText(btnCancelString);
	}
	
	/**
	 * A null or empty title hides the title view. A null or empty message leaves the previous
	 * text, and a drawable of 0 or less keeps the current icon. The method ends by showing the
	 * dialog, so callers must configure the buttons before calling it.
	 */
	private void initPopup(String title, String infoText, int drawable) {
		if (title != null && !title.isEmpty()) {
			mTvTitle.setText(title);
		} else {
			mTvTitle.setVisibility(View.GONE);
		}
		if (infoText != null && !infoText.isEmpty()) {
			mTvInfo.setText(infoText);
		}
		if (drawable > 0) {
			mIcon.setImageResource(drawable);
		}
		super.show();
	}

	/**
	 * Shared default handler that only dismisses; it is used wherever a caller passes no listener.
	 */
	OnClickListener oneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};	
}

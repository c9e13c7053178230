/*
 * Shows one reusable info dialog in two modes: an about screen that includes the app's version
 * name, and a legal-text screen. The constructor inflates the layout, reads the version and wires
 * the close button, then showAbout or showCGU fills the text views and displays the dialog.
 */
package com.pririlio.onconnect.dialog;

import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.R;

public class PririlioInfoDialog extends BaseDialog implements View.OnClickListener
{
	/**
	 * Fallback shown in the about subtitle when the package lookup in the constructor throws.
	 */
	private String mVersionNumber = "NC";
	private TextView mTvGlobalTitle;
	private TextView mTvTitle;
	private TextView mTvInfo;
	private ImageButton mBtnClose;
	
	public PririlioInfoDialog(BaseActivity context)
	{
		
		super(context, 0);
		
		this.mContext = context;
		try {
			mVersionNumber = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		mTvInfo = (TextView)findViewById(R.id.tv_info);
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mTvGlobalTitle = (TextView)findViewById(R.id.tv_global_title);
		
		mBtnClose = (ImageButton)findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(this);
	}
	
	public void showAbout()
	{
		mTvGlobalTitle.setText(getString(R.string.LightboxAboutTitle));
		// The subtitle string takes the version name read in the constructor as its format
		// argument.
		mTvTitle.setText(getString(R.string.LightboxAboutSubTitle,mVersionNumber));
		mTvInfo.setText(getString(R.string.LightboxAboutText));
		
		super.show();
	}
	
	public void showCGU()
	{
		mTvGlobalTitle.setText(getString(R.string.LightboxLegalTitle));
		// The legal screen has no subtitle, so the title view is removed from the layout rather
		// than left blank.
		mTvTitle.setVisibility(View.GONE);
		mTvInfo.setText(getString(R.string.LightboxLegalText));
		// Long legal text reads left-aligned instead of keeping the layout's own gravity.
		mTvInfo.setGravity(Gravity.LEFT);
		
		super.show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}


	
}

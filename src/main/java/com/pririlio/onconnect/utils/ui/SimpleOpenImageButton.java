/*
 * A variant of OpenImageButton that inflates a simpler layout and uses a smaller left indent for
 * the title when there is no icon. Otherwise it builds the icon state-list drawable in the same
 * way as the parent.
 */
package com.pririlio.onconnect.utils.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pririlio.onconnect.R;

public class SimpleOpenImageButton extends OpenImageButton {

	public SimpleOpenImageButton(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleOpenImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public SimpleOpenImageButton(Context context) {
		super(context);
	}
	
	@Override
	public void refreshUI()
 	{
		if(mImNormal != null)
		{
			mDrawableList = new StateListDrawable();
			if(mImPressed != null)
			{
		    	mDrawableList.addState(new int[]{ android.R.attr.state_pressed  }, mImPressed);
			}
			if(mImDesactivated != null)
			{
		    	mDrawableList.addState(new int[]{ -android.R.attr.state_enabled  }, mImDesactivated);
			}
	    	mDrawableList.addState(StateSet.WILD_CARD, mImNormal);
	    	
	    	if(mDrawableList != null)
			{
	    		if(this.isEnabled())
	    		{
	    			mIcone.setAlpha(1.0f);
	    		}
	    		else
	    		{
	    			if(mImDesactivated == null)
	    			{
	    				mIcone.setAlpha(0.5f);
	    			}
	    		}
			}
	    	mIcone.setImageDrawable(mDrawableList);
	    	mIcone.setVisibility(View.VISIBLE);
	    	LayoutParams params = (RelativeLayout.LayoutParams)mllTitre.getLayoutParams();
	    	params.setMargins(0, 0, 0, 0);
	    	mllTitre.setLayoutParams(params); 
		}
		else
		{			
			mIcone.setVisibility(View.GONE);
			LayoutParams params = (RelativeLayout.LayoutParams)mllTitre.getLayoutParams();
			mContext.getResources().getDrawable(R.drawable.ic_seances_grey);
			// The indent is the margin_bottom_bt dimension alone, truncated to int, with no icon
			// width added.
			int margeGauche = (int) mContext.getResources().getDimension(R.dimen.margin_bottom_bt);
			params.setMargins(margeGauche, 0, 0, 0);
			mllTitre.setLayoutParams(params); 
		}
 	}
	
	@Override
	public int getLayoutXml()
	{
		return R.layout.open_image_button_simple;
	}
}

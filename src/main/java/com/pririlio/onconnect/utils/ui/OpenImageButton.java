/*
 * A compound button built from an inflated layout: an icon, a title and subtitle inside a linear
 * block, and an optional drop-down indicator. The XML constructors call init, which reads the
 * custom attributes and passes them through the setters, then calls refreshUI to build a
 * state-list drawable from the normal, pressed and disabled icons. drawableStateChanged passes the
 * view's current state to that drawable, and setEnabled dims the icon to half alpha when no
 * disabled icon is set. Subclasses choose the layout through getLayoutXml and may override
 * refreshUI.
 */
package com.pririlio.onconnect.utils.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.utils.FontHelper;

public class OpenImageButton  extends RelativeLayout {

	/**
	 * Kept for the resource and font lookups made after construction.
	 */
	protected final Context mContext;

	protected ImageView mIcone;
	protected TextView mTitre;
	protected TextView mDetail;
	protected ImageView mIconeDropDown;
	protected LinearLayout mllTitre;
	
	protected String title;
	protected String subtitle;
	protected int titleStyle;
	protected int subTitleStyle;
	protected String fontFace;
	/**
	 * The icon setters only store these; refreshUI must be called afterwards to rebuild the
	 * displayed drawable.
	 */
	protected Drawable mImNormal;
	protected Drawable mImPressed;
	protected Drawable mImDesactivated;
	
	protected StateListDrawable mDrawableList;
	protected boolean isDropDown;
	
	/**
	 * init runs only outside the layout editor, so in edit mode the child view fields stay null.
	 */
	public OpenImageButton(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		if(!this.isInEditMode())
		{
		  init(context, attrs);
		}
	}

	public OpenImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if(!this.isInEditMode())
		{
		  init(context, attrs);
		}
	}
		
	/**
	 * Does not call init: no layout is inflated and the child view fields stay null.
	 */
	public OpenImageButton(Context context) {
		super(context);
		mContext = context;
		isDropDown = false;
	}
	
 	/**
 	 * Child views are looked up before any attribute is applied, because every setter called below
 	 * writes to them directly.
 	 */
 	private void init(Context context, AttributeSet attrs) {
 		setClickable(true);
 		setGravity(Gravity.CENTER_VERTICAL);
    	LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = li.inflate(getLayoutXml(), null);
		mIcone = (ImageView) v.findViewById(R.id.imIcone);
		mTitre = (TextView) v.findViewById(R.id.tvTitre);
		mDetail = (TextView) v.findViewById(R.id.tvDetail);
		mIconeDropDown = (ImageView) v.findViewById(R.id.imDropDown);
		mllTitre = (LinearLayout) v.findViewById(R.id.llTitre);
		
		this.addView(v);
		
		//Récupérer les attributs XML 
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OpenImageButtonStyle);
		String titre = a.getString(R.styleable.OpenImageButtonStyle_top_title);
		String detail = a.getString(R.styleable.OpenImageButtonStyle_down_title);
		// A missing style attribute yields -1, which setTitleStyle and setSubTitleStyle treat as
		// no style.
		int titleStyle = a.getResourceId(R.styleable.OpenImageButtonStyle_top_title_style, -1);
		int subTitleStyle = a.getResourceId(R.styleable.OpenImageButtonStyle_down_title_style, -1);
		String fontName = a.getString(R.styleable.OpenImageButtonStyle_font_name);
		// An icon field is assigned only when its attribute resolves, so a missing normal icon
		// leaves mImNormal null and refreshUI hides the icon.
		if(a.getDrawable(R.styleable.OpenImageButtonStyle_normal_icon) != null)
		{
			mImNormal = a.getDrawable(R.styleable.OpenImageButtonStyle_normal_icon);
		}
		if(a.getDrawable(R.styleable.OpenImageButtonStyle_pressed_icon) != null)
		{			
			mImPressed = a.getDrawable(R.styleable.OpenImageButtonStyle_pressed_icon);
		}
		if(a.getDrawable(R.styleable.OpenImageButtonStyle_desactivated_icon) != null)
		{
			mImDesactivated = a.getDrawable(R.styleable.OpenImageButtonStyle_desactivated_icon);
		}
		boolean dropdown = a.getBoolean(R.styleable.OpenImageButtonStyle_dropdown_enable,false);

		
		setTitle(titre);
		setSubtitle(detail);
		setTitleStyle(titleStyle,fontName);
		setSubTitleStyle(subTitleStyle,fontName);
		setDropDown(dropdown);
		refreshUI();
		
		// Recycled only after every value has been read; the TypedArray must not be used after
		// this.
		a.recycle();
	}

 	/**
 	 * A StateListDrawable returns the first entry whose states match, so pressed and disabled
 	 * entries go first and the wildcard normal icon goes last as the fallback.
 	 */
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
	    	// With an icon shown, the title block gets no left margin.
	    	LayoutParams params = (RelativeLayout.LayoutParams)mllTitre.getLayoutParams();
	    	params.setMargins(0, 0, 0, 0);
	    	mllTitre.setLayoutParams(params); 
		}
		else
		{			
			mIcone.setVisibility(View.GONE);
			LayoutParams params = (RelativeLayout.LayoutParams)mllTitre.getLayoutParams();
	    	// Without an icon, the title is indented by the intrinsic width of ic_seances_grey
	    	// plus openImageButtonMarginLeft plus 7, truncated to int; e.g. a width of 48 and a
	    	// dimension of 10.5 give 65.
	    	Drawable d = mContext.getResources().getDrawable(R.drawable.ic_seances_grey); 
			int margeGauche = (int) (d.getIntrinsicWidth()+mContext.getResources().getDimension(R.dimen.openImageButtonMarginLeft)+7);
			params.setMargins(margeGauche, 0, 0, 0);
			mllTitre.setLayoutParams(params); 
		}
 	}
 		
	public void setTitleFont (String fontName)
	{
		FontHelper.setCustomFont(mTitre, mContext,fontName);
	}
	
	public void setSubtitleFont (String fontName)
	{
		FontHelper.setCustomFont(mDetail, mContext,fontName);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if(!this.isInEditMode())
		{
		  if(mDrawableList != null && mDrawableList.isStateful())
		  {
		    mDrawableList.setState(getDrawableState());
		  }
		}
		invalidate();	
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if(enabled)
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
	
	/**
	 * Replaces the icon's layout params with new wrap-content params, so any positioning rules
	 * from the layout file are dropped and only equal left and right margins remain.
	 */
	public void setCompactMode()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int defMarge = (int) mContext.getResources().getDimension(R.dimen.small_defaut_margin);
		params.setMargins(defMarge, 0, defMarge, 0);
		mIcone.setLayoutParams(params);
	}

	
	public boolean isDropDown() {
		return isDropDown;
	}

	public void setDropDown(boolean isDropDown) {
		this.isDropDown = isDropDown;
		if(this.isDropDown)
		{
			mIconeDropDown.setVisibility(View.VISIBLE);
		}
		else
		{
			mIconeDropDown.setVisibility(View.GONE);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if(this.title != null)
		{
			mTitre.setVisibility(View.VISIBLE);
			mTitre.setText(this.title);
		}
		else
		{
			mTitre.setVisibility(View.GONE);
		}
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		if(this.subtitle != null)
		{			
			mDetail.setVisibility(View.VISIBLE);
			mDetail.setText(this.subtitle);
		}
		else
		{			
			mDetail.setVisibility(View.GONE);	
		}
	}

	public int getTitleStyle() {
		return titleStyle;
	}

	/**
	 * The style id must name a color state list XML resource; the color and the font are applied
	 * only when the id is not -1 or negative and the font name is non-empty, and the font is set
	 * only if the color list parses.
	 */
	public void setTitleStyle(int titleStyle,String fontFace) {
		this.titleStyle = titleStyle;
		this.fontFace = fontFace;
		
		if (this.titleStyle != -1  // si il y a un style
				&& this.fontFace != null && !this.fontFace.isEmpty() // et une police
				&&  this.titleStyle>= 0 )  // and we got a correct titleStyle
		{
			XmlResourceParser parser = this.getResources().getXml(this.titleStyle); 
		    try
		    {
		      ColorStateList colorStateList = ColorStateList.createFromXml(getResources(),parser);
		      mTitre.setTextColor(colorStateList);
		      FontHelper.setCustomFont(mTitre, mContext,this.fontFace);
		    }
		    catch (Exception e)
		    {
		         // invalid color state list or font: keep the default style
		    }

		}
		
	}

	public int getSubTitleStyle() {
		return subTitleStyle;
	}

	/**
	 * Same rules as setTitleStyle, except the font name is not stored and gets ".ttf" appended
	 * when missing: "myfont" becomes "myfont.ttf", while the title font is passed unchanged.
	 */
	public void setSubTitleStyle(int subTitleStyle, String fontFace) {
		this.subTitleStyle = subTitleStyle;
		
		if (this.subTitleStyle != -1  // si il y a un style
				&& fontFace != null && !fontFace.isEmpty() // et une police
				&&  this.subTitleStyle>= 0 )  // and we got a correct subTitleStyle
		{
			XmlResourceParser parser = this.getResources().getXml(this.subTitleStyle);
		    try
		    {
		      ColorStateList colorStateList = ColorStateList.createFromXml(getResources(),parser);
		      mDetail.setTextColor(colorStateList);
		      
		      String fontName = "";
		      if(fontFace.contains(".ttf"))
		      {
		    	  fontName = fontFace;
		      }
		      else
		      {
		    	  fontName = fontFace + ".ttf";
		      }
		      FontHelper.setCustomFont(mDetail, mContext,fontName);
		    }
		    catch (Exception e)
		    {
		         // invalid color state list or font: keep the default style
		    }

		}
	}
	
	public Drawable getImNormal() {
		return mImNormal;
	}

	public void setImNormal(Drawable mImNormal) {
		this.mImNormal = mImNormal;
	}


	public Drawable getImPressed() {
		return mImPressed;
	}

	public void setImPressed(Drawable mImPressed) {
		this.mImPressed = mImPressed;
	}

	public Drawable getImDesactivated() {
		return mImDesactivated;
	}

	public void setImDesactivated(Drawable mImDesactivated) {
		this.mImDesactivated = mImDesactivated;
	}
	
	/**
	 * Called by init during the super constructor; an override must name a layout that has the
	 * same view ids that init looks up.
	 */
	public int getLayoutXml()
	{
		return R.layout.open_image_button;
	}
	
}

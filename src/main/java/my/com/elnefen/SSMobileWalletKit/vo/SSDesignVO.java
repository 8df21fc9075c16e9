/*
 * Gathers the look of the kit's screens into one object: the host activity, top bar, background
 * colour, instruction images, label font, text field and button designs and OTP label colours,
 * spread over five nested holder classes. Only the parent activity has a setter; every other field
 * here and in the nested classes has a getter only. A new instance therefore reports 0 for its
 * colours and null for its parts, which reads as unset.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Design of the kit's screens and the host activity they start from. Colours of 0 and null parts
 * mean "not set", and the screens keep their own look.
 */
public class SSDesignVO
{
	/**
	 * Only this field can be set through this class; every other design value keeps its default
	 * here.
	 */
	private Activity parentActivity;
	private SSTopBarDesign topBarDesign;
	private int backgroundColor;
	private List<Drawable> instructionViews;
	private SSFont labelFont;
	private SSTextFieldDesign textFieldDesign;
	/**
	 * One SSButton per button; each marks its own unset colours with -1, while this class uses 0.
	 */
	private List<SSButton> buttonDesigns;
	private SSCustomOTPUi customOTPUi;

	public Activity getParentActivity()
	{
		return parentActivity;
	}

	public void setParentActivity(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	public SSTopBarDesign getTopBarDesign()
	{
		return topBarDesign;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public List<Drawable> getInstructionViews()
	{
		return instructionViews;
	}

	public SSFont getLabelFont()
	{
		return labelFont;
	}

	public SSTextFieldDesign getTextFieldDesign()
	{
		return textFieldDesign;
	}

	public List<SSButton> getButtonDesigns()
	{
		return buttonDesigns;
	}

	public SSCustomOTPUi getCustomOTPUi()
	{
		return customOTPUi;
	}

	/** Top bar: colour, a custom view replacing the title, the back button image and the title. */
	public static class SSTopBarDesign
	{
		private int color;
		private Drawable customView;
		private Drawable backButtonImageView;
		private SSTitle title;

		public int getColor()
		{
			return color;
		}

		public Drawable getCustomView()
		{
			return customView;
		}

		public Drawable getBackButtonImageView()
		{
			return backButtonImageView;
		}

		public SSTitle getTitle()
		{
			return title;
		}
	}

	public static class SSTitle
	{
		private String text;
		private SSFont font;

		public String getText()
		{
			return text;
		}

		public SSFont getFont()
		{
			return font;
		}
	}

	/** A null size keeps the view's own text size. */
	public static class SSFont
	{
		private int color;
		/**
		 * A boxed Float so that it can be null; unboxing it without a null check throws
		 * NullPointerException.
		 */
		private Float size;
		private String familyName;
		private int highlightedColor;

		public int getColor()
		{
			return color;
		}

		public Float getSize()
		{
			return size;
		}

		public String getFamilyName()
		{
			return familyName;
		}

		public int getHighlightedColor()
		{
			return highlightedColor;
		}
	}

	public static class SSTextFieldDesign
	{
		private SSFont font;
		private int backgroundColor;
		private int highlightedBorderColor;

		public SSFont getFont()
		{
			return font;
		}

		public int getBackgroundColor()
		{
			return backgroundColor;
		}

		public int getHighlightedBorderColor()
		{
			return highlightedBorderColor;
		}
	}

	public static class SSCustomOTPUi
	{
		/**
		 * Colour ints for the OTP screen's labels; 0, their default, reads as unset.
		 */
		private int labelPacFontColor;
		private int labelTimerFontColor;

		public int getLabelPacFontColor()
		{
			return labelPacFontColor;
		}

		public int getLabelTimerFontColor()
		{
			return labelTimerFontColor;
		}
	}
}

/*
 * Holds one button's look: image, normal and highlighted background colours, text and font, read
 * through getters only.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

import android.graphics.drawable.Drawable;

/**
 * Design of one button. A colour of -1 means "not set".
 */
public class SSButton
{
	private Drawable buttonImageView;
	/**
	 * Unset colours are -1 here, not 0 as in SSDesignVO, so callers must test for -1.
	 */
	private int backgroundColor = -1;
	private int highlightedBackgroundColor = -1;
	private String buttonText;
	private SSDesignVO.SSFont font;

	public Drawable getButtonImageView()
	{
		return buttonImageView;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public int getHighlightedBackgroundColor()
	{
		return highlightedBackgroundColor;
	}

	public String getButtonText()
	{
		return buttonText;
	}

	public SSDesignVO.SSFont getFont()
	{
		return font;
	}
}

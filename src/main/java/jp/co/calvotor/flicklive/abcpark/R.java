package jp.co.calvotor.flicklive.abcpark;

/**
 * Wrapper class for resources.
 * <p>
 * Top level constants for the different kind of resources.<br>
 * 
 */
public final class R
{

	/**
	 * Bool Resources.
	 */
	public static final class bool {
		public static final int ga_autoActivityTracking = 0x7f060001;
		public static final int ga_debug = 0x7f060000;
		public static final int ga_reportUncaughtExceptions = 0x7f060002;
	}

	/**
	 * Animation Resources.
	 */
	public static final class anim
	{
		public static final int anim_anticipate=0x7f040000;
		public static final int anim_overshoot=0x7f040001;
	    public static final int custom_dialog_enter = 0x7f040002;
	    public static final int custom_dialog_exit = 0x7f040003;
	}
	
	/**
	 * Style/Theme Attributes.
	 */
	public static final class attr
	{
	}
	
	/**
	 * Drawable Resources.
	 */
	public static final class drawable
	{
		public static final int cd_button = 0x7f020000;
		public static final int cd_button_default = 0x7f020001;
		public static final int cd_button_pressed = 0x7f020002;
		public static final int dlg_finish_app = 0x7f020003;
		public static final int icon=0x7f020004;
	}
	
	/**
	 * ID Resources.
	 */
	public static final class id
	{
	    public static final int im_imageview = 0x7f090000;
	    public static final int positive_button = 0x7f090001;
	    public static final int negative_button = 0x7f090002;
	    public static final int layout_root = 0x7f090003;
	}

	/**
	 * Integer Resources.
	 */
	public static final class integer {
		public static final int ga_dispatchPeriod = 0x7f070000;
	}
	
	/**
	 * Layout Resources.
	 */
	public static final class layout
	{
		public static final int main = 0x7f030002;
		public static final int bg_custom_dialog = 0x7f030000;
		public static final int dialog_custom_image = 0x7f030001;
	}
	
	/**
	 * String Resources.
	 */
	public static final class string {
		public static final int ga_trackingId = 0x7f050000;
		public static final int ga_appName = 0x7f050001;
		public static final int jp_co_calvotor_flicklive_telebeena=0x7f050002;
		public static final int app_name=0x7f050003;
		public static final int CloseButton=0x7f050004;
		public static final int PositiveButton=0x7f050005;
		public static final int NegativeButton = 0x7f050006;
		public static final int PWTitle = 0x7f050007;
		public static final int PWLoginID = 0x7f050008;
		public static final int PWPassWord = 0x7f050009;
		public static final int PWLogin = 0x7f05000a;
		public static final int PWCancel	= 0x7f05000b;

	}
	
	/**
	 * Style Resources.
	 */
	public static final class style
	{
	    public static final int Animation_CustomDialog = 0x7f080000;
	}	
}

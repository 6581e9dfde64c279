/*
 * Integer codes shared by the launcher and the game activity: menu item ids, the settings request
 * code, the reset result code, setting defaults, and named driver and graphics values.
 */
package cn.mivetra.mtlualib;

public class Constant {
	public static final int MENU_RESUME = 1;
	public static final int MENU_CONFIG = 2;
	public static final int MENU_EXIT = 3;
	public static final int SETTINGS_REQUEST_CODE = 100001;
	public static final int RESULT_CODE_RESETGAME = 2;
	
	public static final int DEFAULT_CAMERA_INDEX = 0;
	/**
	 * A value of -1 for facing, width or height makes MActivity pick that value from the camera.
	 */
	public static final int DEFAULT_CAMERA_FACING = -1;
	public static final int DEFAULT_CAMERA_WIDTH = -1;
	public static final int DEFAULT_CAMERA_HEIGHT = -1;
	public static final int DEFAULT_CAMERA_DRIVER = -1;
	public static final int DEFAULT_GRAPHIC_TYPE = -1;
	
	public static final int CAMERA_DRIVER_OPENCV = 0;
	public static final int CAMERA_DRIVER_V4L = 1;
	
	public static final int GRAPHIC_TYPE_11 = 0;
	public static final int GRAPHIC_TYPE_20 = 1;
}

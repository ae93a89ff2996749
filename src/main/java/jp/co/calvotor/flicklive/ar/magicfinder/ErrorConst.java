package jp.co.calvotor.flicklive.ar.magicfinder;

/**
 * Processing code, type of error
 *
 */
public class ErrorConst {

	/** type: camera */
	public static final int TYPE_CAMERA = 1;
	/** type: server */
	public static final int TYPE_CONNECTION = 2;
	/** type: conversion */
	public static final int TYPE_CONVERT = 3;
	/** type: other resource */
	public static final int TYPE_RESOURCE_WARN = 4;
	/** type: self resource */
	public static final int TYPE_RESOURCE = 5;
	/** type: configuration */
	public static final int TYPE_CONFIG = 6;
	/** type: detection */
	public static final int TYPE_DETECT = 7;
	/** type: undefined */
	public static final int TYPE_UNDEFINED = 8;
	/** type: detection timeout */
	public static final int TYPE_DETECT_TIMEOUT = 10;


	// code: camera
	/** code: camera initialize */
	public static final int CODE_CAMERA_INITIALIZE = 1074069761;
	/** code: camera preview */
	public static final int CODE_CAMERA_PREVIEW = 1074069762;

	// code: connection
	/** code: server url */
	public static final int CODE_SERVER_URL = 1074070017;
	/** code: sending request */
	public static final int CODE_SENDING_REQUEST = 1074070018;
	/** code: response status code */
	public static final int CODE_RESPONSE_STATUS_CODE = 1074070273;
	/** code: response parse */
	public static final int CODE_PARSE_RESPONSE = 1074070274;
	/** code: response result */
	public static final int CODE_RESPONSE_RESULT = 1074070275;
	/** code: response url */
	public static final int CODE_RESPONSE_URL = 1074070276;

	// code: conversion
	/** code: conversion failure */
	public static final int CODE_CONVERT_FAIL = 1074070287;

	// code: self resource
	/** code: wm-lib initialize */
	public static final int CODE_WMLIB_INITIALIZE = 1074071042;
	/** code: id-table format */
	public static final int CODE_ID_TABLE_FORMAT = 1074070529;
	/** code: id-table file */
	public static final int CODE_ID_TABLE_FILE = 1074070785;
	/** code: text file */
	public static final int CODE_TEXT_FILE = 1074070786;
	/** code: image file */
	public static final int CODE_IMAGE_FILE = 1074070787;
	/** code: sound file */
	public static final int CODE_SOUND_FILE = 1074070788;
	/** code: constant data */
	public static final int CODE_CONSTANT_DATA = 1074070789;
	/** code: save data */
	public static final int CODE_SAVE_DATA = 1074071041;

	// code: detect
	/** code: wm-code detection */
	public static final int CODE_WMLIB_DETECTION = -2147154175;

	// code: undefined
	/** code: code:undefined */
	public static final int CODE_UNDEFINED = -2147153905;
}

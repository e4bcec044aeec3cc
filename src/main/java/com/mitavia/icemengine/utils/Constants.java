package com.mitavia.icemengine.utils;

/**
 * Contains constants used in the iCEM app.
 *
 */
public class Constants
{
  /**
   * Default application label used if the application label (or title) is not set.
   */
  public static final String DEFAULT_APP_LABEL = "Android OS";

  /**
   * Default application package name.
   */
  public static final String ANDROID_OS_PACKAGE_NAME = "androidos";

  /**
   * WiFi AP application package name.
   */
  public static final String WIFI_AP_PACKAGE_NAME = "wifiap";

  /**
   * Constant to indicate an unknown network type.
   */
  public static final int NETWORK_TYPE_UNKNOWN = 0;

  /**
   * Constant to indicate a WiFi network type.
   */
  public static final int NETWORK_TYPE_WIFI = 1;

  /**
   * Constant to indicate a 2G network type.
   */
  public static final int NETWORK_TYPE_2G = 2;

  /**
   * Constant to indicate a 3G network type.
   */
  public static final int NETWORK_TYPE_3G = 3;

  /**
   * Constant to indicate a 4G network type.
   */
  public static final int NETWORK_TYPE_4G = 4;

  /**
   * Bundle extra constant to indicate the rating value.
   */
  public static final String BUNDLE_EXTRA_RATING = "rating";

  /**
   * Bundle extra constant to indicate the interruptions.
   */
  public static final String BUNDLE_EXTRA_INTERRUPTIONS = "interruptions";

  /**
   * Bundle extra constant to indicate the host lookup URL.
   */
  public static final String BUNDLE_EXTRA_HOST_LOOKUP_URL = "host_lookup_url";

  /**
   * Bundle extra constant to indicate the time to first byte.
   */
  public static final String BUNDLE_EXTRA_TIME_TO_FIRST_BYTE = "time_to_first_byte";

  /**
   * Bundle extra constant to indicate the total time.
   */
  public static final String BUNDLE_EXTRA_TOTAL_TIME = "total_time";

  /**
   * Bundle extra constant to indicate the buffering time.
   */
  public static final String BUNDLE_EXTRA_BUFFERING_TIME = "buffering_time";

  /**
   * Bundle extra constant to indicate the video quality.
   */
  public static final String BUNDLE_EXTRA_VIDEO_QUALITY = "video_quality";

  /**
   * Constant to indicate an unknown or undefined text or number value.
   */
  public static final int UNDEFINED = -1;

  /**
   * Message type.
   */
  public static final String BUNDLE_EXTRA_MESSAGE_TYPE = "type";

  /**
   * Message type ticket status update.
   */
  public static final String BUNDLE_EXTRA_MESSAGE_TYPE_TICKET_STATUS_UPDATE = "ticket_status_updated";

  /**
   * Message type ticket message update.
   */
  public static final String BUNDLE_EXTRA_MESSAGE_TYPE_TICKET_MESSAGE_UPDATE = "ticket_message_updated";

  /**
   * The bundle extra to indicate a ticket's identifier.
   */
  public static final String BUNDLE_EXTRA_TICKET_ID = "ticket_id";

  /**
   * The bundle extra to indicate a ticket's update.
   */
  public static final String BUNDLE_EXTRA_TICKET_UPDATE = "ticket_update";

  /**
   * Bundle extra constant to indicate the value of an event.
   */
  public static final String BUNDLE_EXTRA_VALUE = "value";

  /**
   * Bundle extra constant to indicate the number of successful incoming calls.
   */
  public static final String BUNDLE_EXTRA_INCOMING_OK_COUNT = "INCOMING_OK_COUNT";

  /**
   * Bundle extra constant to indicate the number of successful outgoing calls.
   */
  public static final String BUNDLE_EXTRA_OUTGOING_OK_COUNT = "OUTGOING_OK_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of successful incoming calls.
   */
  public static final String BUNDLE_EXTRA_INCOMING_OK_DURATION = "NCOMING_OK_DURATION";

  /**
   * Bundle extra constant to indicate the total duration of successful outgoing calls.
   */
  public static final String BUNDLE_EXTRA_OUTGOING_OK_DURATION = "OUTGOING_OK_DURATION";

  /**
   * Bundle extra constant to indicate the number of failed incoming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_INCOMING_COUNT = "FAILED_INCOMING_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of failed incoming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_INCOMING_DURATION = "FAILED_INCOMING_DURATION";

  /**
   * Bundle extra constant to indicate the number of failed outgoing calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_OUTGOING_COUNT = "FAILED_OUTGOING_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of failed outgoing calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_OUTGOING_DURATION = "FAILED_OUTGOING_DURATION";

  /**
   * Bundle extra constant to indicate the SIM operator code.
   */
  public static final String BUNDLE_EXTRA_SIM_OPERATOR_CODE = "SIM_OPERATOR_CODE";

  /**
   * Bundle extra constant to indicate the number of successful incoming roaming calls.
   */
  public static final String BUNDLE_EXTRA_INCOMING_OK_ROAMING_COUNT = "INCOMING_OK_ROAMING_COUNT";

  /**
   * Bundle extra constant to indicate the number of successful outgoing roaming calls.
   */
  public static final String BUNDLE_EXTRA_OUTGOING_OK_ROAMING_COUNT = "OUTGOING_OK_ROAMING_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of successful incoming roaming calls.
   */
  public static final String BUNDLE_EXTRA_INCOMING_OK_ROAMING_DURATION = "INCOMING_OK_ROAMING_DURATION";

  /**
   * Bundle extra constant to indicate the total duration of successful outgoing roaming calls.
   */
  public static final String BUNDLE_EXTRA_OUTGOING_OK_ROAMING_DURATION = "OUTGOING_OK_ROAMING_DURATION";

  /**
   * Bundle extra constant to indicate the number of failed incoming roaming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_INCOMING_ROAMING_COUNT = "FAILED_INCOMING_ROAMING_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of failed incoming roaming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_INCOMING_ROAMING_DURATION = "FAILED_INCOMING_ROAMING_DURATION";

  /**
   * Bundle extra constant to indicate the number of failed outgoing roaming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_OUTGOING_ROAMING_COUNT = "FAILED_OUTGOING_ROAMING_COUNT";

  /**
   * Bundle extra constant to indicate the total duration of failed outgoing roaming calls.
   */
  public static final String BUNDLE_EXTRA_FAILED_OUTGOING_ROAMING_DURATION = "FAILED_OUTGOING_ROAMING_DURATION";

  /**
   * API key valid.
   */
  public static final int API_KEY_VALID = 1;

  /**
   * API key invalid.
   */
  public static final int API_KEY_INVALID = 2;

  /**
   * API key expired.
   */
  public static final int API_KEY_EXPIRED = 3;

  /**
   * Bundle extra constant to indicate the API key.
   */
  public static final String BUNDLE_EXTRA_API_KEY = "api_key";

  /**
   * Bundle extra constant to indicate the API status.
   */
  public static final String BUNDLE_EXTRA_API_STATUS = "status";

  /**
   * Constant to indicate a 'no network' state.
   */
  public static final int NO_NETWORK = 0;
}

/*
 * Builds one process-wide table from Android key codes to the uppercase label strings that the key
 * test compares against its list of pending keys. A static initializer fills the table once, when
 * the class is first loaded, mostly from KeyEvent constants, and reads two boolean system
 * properties at that moment to pick the labels for the MENU code and for raw code 286. Callers get
 * the same map object through getKeyMap, and a fixed label array is offered for one setting of the
 * key-list property. Because the properties are read only during class initialization, changing
 * them later has no effect on the labels in a running process.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.SystemProperties;
import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Holds only static members, so nothing here needs an instance.
 */
public class KeyMap {
	/**
	 * Keyed by boxed key code. Each label is the exact text a key-list entry must equal for a
	 * press to tick it off, so renaming a label here means changing the matching list entries too.
	 * A code with no entry looks up as null.
	 */
	private static HashMap<Integer, String> mKeyMap = new HashMap<Integer, String>();

	static {
		// UNKNOWN gets a label, but the key test's receiver skips UNKNOWN codes before calling
		// passKey, so that path never looks this label up.
		mKeyMap.put(KeyEvent.KEYCODE_UNKNOWN, "UNKNOWN");
		// Labels drop the underscores of the constant names, so SOFT_LEFT becomes "SOFTLEFT", and
		// list entries must use the joined form.
		mKeyMap.put(KeyEvent.KEYCODE_SOFT_LEFT, "SOFTLEFT");
		mKeyMap.put(KeyEvent.KEYCODE_SOFT_RIGHT, "SOFTRIGHT");
		mKeyMap.put(KeyEvent.KEYCODE_HOME, "HOME");
        mKeyMap.put(KeyEvent.KEYCODE_BACK, "BACK");
        mKeyMap.put(KeyEvent.KEYCODE_CALL, "CALL");
        mKeyMap.put(KeyEvent.KEYCODE_ENDCALL, "ENDCALL");
        // Digit keys map to bare digit strings "0" through "9", so a configured list entry of "5"
        // is cleared by KEYCODE_5.
        mKeyMap.put(KeyEvent.KEYCODE_0, "0");
        mKeyMap.put(KeyEvent.KEYCODE_1, "1");
        mKeyMap.put(KeyEvent.KEYCODE_2, "2");
        mKeyMap.put(KeyEvent.KEYCODE_3, "3");
        mKeyMap.put(KeyEvent.KEYCODE_4, "4");
        mKeyMap.put(KeyEvent.KEYCODE_5, "5");
        mKeyMap.put(KeyEvent.KEYCODE_6, "6");
        mKeyMap.put(KeyEvent.KEYCODE_7, "7");
        mKeyMap.put(KeyEvent.KEYCODE_8, "8");
        mKeyMap.put(KeyEvent.KEYCODE_9, "9");
        // STAR and POUND get word labels rather than the symbols, so a list entry of "*" or "#"
        // would match nothing.
        mKeyMap.put(KeyEvent.KEYCODE_STAR, "STAR");
        mKeyMap.put(KeyEvent.KEYCODE_POUND, "POUND");
        // Direction keys follow the same joined form, for example DPAD_CENTER gives "DPADCENTER".
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, "DPADUP");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "DPADDOWN");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "DPADLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "DPADRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, "DPADCENTER");
        // The key test hard-codes "VOLUMEUP" and "VOLUMEDOWN" in its fixed lists, so these labels
        // must keep that spelling for those items to be clearable.
        mKeyMap.put(KeyEvent.KEYCODE_VOLUME_UP, "VOLUMEUP");
        mKeyMap.put(KeyEvent.KEYCODE_VOLUME_DOWN, "VOLUMEDOWN");
        // The key test appends "POWER" to each list it builds from the keymap property, so this
        // entry is what lets a power press clear that item.
        mKeyMap.put(KeyEvent.KEYCODE_POWER, "POWER");
        // "CAMERA" also appears in one of the key test's fixed lists and is cleared through this
        // entry.
        mKeyMap.put(KeyEvent.KEYCODE_CAMERA, "CAMERA");
        mKeyMap.put(KeyEvent.KEYCODE_CLEAR, "CLEAR");
        // Letters map to single uppercase letters, A to "A" through Z to "Z".
        mKeyMap.put(KeyEvent.KEYCODE_A, "A");
        mKeyMap.put(KeyEvent.KEYCODE_B, "B");
        mKeyMap.put(KeyEvent.KEYCODE_C, "C");
        mKeyMap.put(KeyEvent.KEYCODE_D, "D");
        mKeyMap.put(KeyEvent.KEYCODE_E, "E");
        mKeyMap.put(KeyEvent.KEYCODE_F, "F");
        mKeyMap.put(KeyEvent.KEYCODE_G, "G");
        mKeyMap.put(KeyEvent.KEYCODE_H, "H");
        mKeyMap.put(KeyEvent.KEYCODE_I, "I");
        mKeyMap.put(KeyEvent.KEYCODE_J, "J");
        mKeyMap.put(KeyEvent.KEYCODE_K, "K");
        mKeyMap.put(KeyEvent.KEYCODE_L, "L");
        mKeyMap.put(KeyEvent.KEYCODE_M, "M");
        mKeyMap.put(KeyEvent.KEYCODE_N, "N");
        mKeyMap.put(KeyEvent.KEYCODE_O, "O");
        mKeyMap.put(KeyEvent.KEYCODE_P, "P");
        mKeyMap.put(KeyEvent.KEYCODE_Q, "Q");
        mKeyMap.put(KeyEvent.KEYCODE_R, "R");
        mKeyMap.put(KeyEvent.KEYCODE_S, "S");
        mKeyMap.put(KeyEvent.KEYCODE_T, "T");
        mKeyMap.put(KeyEvent.KEYCODE_U, "U");
        mKeyMap.put(KeyEvent.KEYCODE_V, "V");
        mKeyMap.put(KeyEvent.KEYCODE_W, "W");
        mKeyMap.put(KeyEvent.KEYCODE_X, "X");
        mKeyMap.put(KeyEvent.KEYCODE_Y, "Y");
        mKeyMap.put(KeyEvent.KEYCODE_Z, "Z");
        mKeyMap.put(KeyEvent.KEYCODE_COMMA, "COMMA");
        mKeyMap.put(KeyEvent.KEYCODE_PERIOD, "PERIOD");
        // Left and right modifiers get separate labels, so a list naming "SHIFTLEFT" is not
        // cleared by the right shift key.
        mKeyMap.put(KeyEvent.KEYCODE_ALT_LEFT, "ALTLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_ALT_RIGHT, "ALTRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, "SHIFTLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, "SHIFTRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_TAB, "TAB");
        mKeyMap.put(KeyEvent.KEYCODE_SPACE, "SPACE");
        mKeyMap.put(KeyEvent.KEYCODE_SYM, "SYM");
        mKeyMap.put(KeyEvent.KEYCODE_EXPLORER, "EXPLORER");
        mKeyMap.put(KeyEvent.KEYCODE_ENVELOPE, "ENVELOPE");
        mKeyMap.put(KeyEvent.KEYCODE_ENTER, "ENTER");
        mKeyMap.put(KeyEvent.KEYCODE_DEL, "DEL");
        mKeyMap.put(KeyEvent.KEYCODE_GRAVE, "GRAVE");
        mKeyMap.put(KeyEvent.KEYCODE_MINUS, "MINUS");
        mKeyMap.put(KeyEvent.KEYCODE_EQUALS, "EQUALS");
        mKeyMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, "LEFTBRACKET");
        mKeyMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, "RIGHTBRACKET");
        mKeyMap.put(KeyEvent.KEYCODE_BACKSLASH, "BACKSLASH");
        mKeyMap.put(KeyEvent.KEYCODE_SEMICOLON, "SEMICOLON");
        mKeyMap.put(KeyEvent.KEYCODE_APOSTROPHE, "APOSTROPHE");
        mKeyMap.put(KeyEvent.KEYCODE_SLASH, "SLASH");
        mKeyMap.put(KeyEvent.KEYCODE_AT, "AT");
        mKeyMap.put(KeyEvent.KEYCODE_NUM, "NUM");
        mKeyMap.put(KeyEvent.KEYCODE_HEADSETHOOK, "HEADSETHOOK");
        mKeyMap.put(KeyEvent.KEYCODE_FOCUS, "FOCUS");
        mKeyMap.put(KeyEvent.KEYCODE_PLUS, "PLUS");
        // The MENU code's label depends on a boolean system property read at class load: when true
        // a MENU press is reported as "RECENT", otherwise as "MENU". Since the key test removes by
        // string equality, a list entry must use whichever label this branch picked.
        if (SystemProperties.getBoolean("ro.agui.g61.factory.test", false)) {
	        mKeyMap.put(KeyEvent.KEYCODE_MENU, "RECENT");
        }else{
	        mKeyMap.put(KeyEvent.KEYCODE_MENU, "MENU");
        }
        // Order within the table matters only when two puts share a code, because HashMap.put
        // keeps the later value.
        mKeyMap.put(KeyEvent.KEYCODE_NOTIFICATION, "NOTIFICATION");
        mKeyMap.put(KeyEvent.KEYCODE_SEARCH, "SEARCH");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "MEDIAPLAYPAUSE");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_STOP, "MEDIASTOP");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_NEXT, "MEDIANEXT");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "MEDIAPREVIOUS");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_REWIND, "MEDIAREWIND");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "MEDIAFASTFORWARD");
        mKeyMap.put(KeyEvent.KEYCODE_MUTE, "MUTE");
        mKeyMap.put(KeyEvent.KEYCODE_PAGE_UP, "PAGEUP");
        mKeyMap.put(KeyEvent.KEYCODE_PAGE_DOWN, "PAGEDOWN");
        mKeyMap.put(KeyEvent.KEYCODE_PICTSYMBOLS, "PICTSYMBOLS");
        mKeyMap.put(KeyEvent.KEYCODE_SWITCH_CHARSET, "SWITCHCHARSET");
        // Gamepad buttons keep a "BUTTON" prefix, so BUTTON_A becomes "BUTTONA" and stays distinct
        // from the letter label "A".
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, "BUTTONA");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, "BUTTONB");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_C, "BUTTONC");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_X, "BUTTONX");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_Y, "BUTTONY");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_Z, "BUTTONZ");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, "BUTTONL1");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, "BUTTONR1");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_L2, "BUTTONL2");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_R2, "BUTTONR2");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, "BUTTONTHUMBL");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, "BUTTONTHUMBR");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, "BUTTONSTART");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, "BUTTONSELECT");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_MODE, "BUTTONMODE");
        mKeyMap.put(KeyEvent.KEYCODE_ESCAPE, "ESCAPE");
        mKeyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, "FORWARDDEL");
        mKeyMap.put(KeyEvent.KEYCODE_CTRL_LEFT, "CTRLLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_CTRL_RIGHT, "CTRLRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_CAPS_LOCK, "CAPSLOCK");
        mKeyMap.put(KeyEvent.KEYCODE_SCROLL_LOCK, "SCROLLLOCK");
        mKeyMap.put(KeyEvent.KEYCODE_META_LEFT, "METALEFT");
        mKeyMap.put(KeyEvent.KEYCODE_META_RIGHT, "METARIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_FUNCTION, "FUNCTION");
        mKeyMap.put(KeyEvent.KEYCODE_SYSRQ, "SYSRQ");
        mKeyMap.put(KeyEvent.KEYCODE_BREAK, "BREAK");
        mKeyMap.put(KeyEvent.KEYCODE_MOVE_HOME, "MOVEHOME");
        mKeyMap.put(KeyEvent.KEYCODE_MOVE_END, "MOVEEND");
        mKeyMap.put(KeyEvent.KEYCODE_INSERT, "INSERT");
        mKeyMap.put(KeyEvent.KEYCODE_FORWARD, "FORWARD");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_PLAY, "MEDIAPLAY");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_PAUSE, "MEDIAPAUSE");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_CLOSE, "MEDIACLOSE");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_EJECT, "MEDIAEJECT");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_RECORD, "MEDIARECORD");
        // Function keys keep their number, giving "F1" through "F12".
        mKeyMap.put(KeyEvent.KEYCODE_F1, "F1");
        mKeyMap.put(KeyEvent.KEYCODE_F2, "F2");
        mKeyMap.put(KeyEvent.KEYCODE_F3, "F3");
        mKeyMap.put(KeyEvent.KEYCODE_F4, "F4");
        mKeyMap.put(KeyEvent.KEYCODE_F5, "F5");
        mKeyMap.put(KeyEvent.KEYCODE_F6, "F6");
        mKeyMap.put(KeyEvent.KEYCODE_F7, "F7");
        mKeyMap.put(KeyEvent.KEYCODE_F8, "F8");
        mKeyMap.put(KeyEvent.KEYCODE_F9, "F9");
        mKeyMap.put(KeyEvent.KEYCODE_F10, "F10");
        mKeyMap.put(KeyEvent.KEYCODE_F11, "F11");
        mKeyMap.put(KeyEvent.KEYCODE_F12, "F12");
        mKeyMap.put(KeyEvent.KEYCODE_NUM_LOCK, "NUMLOCK");
        // Numpad digits are prefixed "NUMPAD", so they stay separate from the top-row digit
        // labels: KEYCODE_NUMPAD_5 gives "NUMPAD5", not "5".
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_0, "NUMPAD0");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_1, "NUMPAD1");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_2, "NUMPAD2");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_3, "NUMPAD3");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_4, "NUMPAD4");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_5, "NUMPAD5");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_6, "NUMPAD6");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_7, "NUMPAD7");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_8, "NUMPAD8");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_9, "NUMPAD9");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, "NUMPADDIVIDE");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "NUMPADMULTIPLY");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "NUMPADSUBTRACT");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ADD, "NUMPADADD");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DOT, "NUMPADDOT");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_COMMA, "NUMPADCOMMA");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ENTER, "NUMPADENTER");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_EQUALS, "NUMPADEQUALS");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, "NUMPADLEFTPAREN");
        mKeyMap.put(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, "NUMPADRIGHTPAREN");
        // VOLUME_MUTE is a different code from MUTE and gets its own label, "VOLUMEMUTE", so the
        // two keys clear different list entries.
        mKeyMap.put(KeyEvent.KEYCODE_VOLUME_MUTE, "VOLUMEMUTE");
        mKeyMap.put(KeyEvent.KEYCODE_INFO, "INFO");
        mKeyMap.put(KeyEvent.KEYCODE_CHANNEL_UP, "CHANNELUP");
        mKeyMap.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "CHANNELDOWN");
        mKeyMap.put(KeyEvent.KEYCODE_ZOOM_IN, "ZOOMIN");
        mKeyMap.put(KeyEvent.KEYCODE_ZOOM_OUT, "ZOOMOUT");
        mKeyMap.put(KeyEvent.KEYCODE_TV, "TV");
        mKeyMap.put(KeyEvent.KEYCODE_WINDOW, "WINDOW");
        mKeyMap.put(KeyEvent.KEYCODE_GUIDE, "GUIDE");
        mKeyMap.put(KeyEvent.KEYCODE_DVR, "DVR");
        mKeyMap.put(KeyEvent.KEYCODE_BOOKMARK, "BOOKMARK");
        mKeyMap.put(KeyEvent.KEYCODE_CAPTIONS, "CAPTIONS");
        mKeyMap.put(KeyEvent.KEYCODE_SETTINGS, "SETTINGS");
        mKeyMap.put(KeyEvent.KEYCODE_TV_POWER, "TVPOWER");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT, "TVINPUT");
        mKeyMap.put(KeyEvent.KEYCODE_STB_POWER, "STBPOWER");
        mKeyMap.put(KeyEvent.KEYCODE_STB_INPUT, "STBINPUT");
        mKeyMap.put(KeyEvent.KEYCODE_AVR_POWER, "AVRPOWER");
        mKeyMap.put(KeyEvent.KEYCODE_AVR_INPUT, "AVRINPUT");
        mKeyMap.put(KeyEvent.KEYCODE_PROG_GREEN, "PROGGREEN");
        mKeyMap.put(KeyEvent.KEYCODE_PROG_YELLOW, "PROGYELLOW");
        mKeyMap.put(KeyEvent.KEYCODE_PROG_BLUE, "PROGBLUE");
        mKeyMap.put(KeyEvent.KEYCODE_APP_SWITCH, "APPSWITCH");
        // Generic buttons 1 to 16 use "BUTTON" plus the number, for example BUTTON_10 gives
        // "BUTTON10".
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_1, "BUTTON1");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_2, "BUTTON2");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_3, "BUTTON3");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_4, "BUTTON4");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_5, "BUTTON5");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_6, "BUTTON6");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_7, "BUTTON7");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_8, "BUTTON8");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_9, "BUTTON9");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_10, "BUTTON10");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_11, "BUTTON11");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_12, "BUTTON12");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_13, "BUTTON13");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_14, "BUTTON14");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_15, "BUTTON15");
        mKeyMap.put(KeyEvent.KEYCODE_BUTTON_16, "BUTTON16");
        mKeyMap.put(KeyEvent.KEYCODE_LANGUAGE_SWITCH, "LANGUAGESWITCH");
        mKeyMap.put(KeyEvent.KEYCODE_MANNER_MODE, "MANNERMODE");
        mKeyMap.put(KeyEvent.KEYCODE_3D_MODE, "3DMODE");
        mKeyMap.put(KeyEvent.KEYCODE_CONTACTS, "CONTACTS");
        mKeyMap.put(KeyEvent.KEYCODE_CALENDAR, "CALENDAR");
        mKeyMap.put(KeyEvent.KEYCODE_MUSIC, "MUSIC");
        mKeyMap.put(KeyEvent.KEYCODE_CALCULATOR, "CALCULATOR");
        mKeyMap.put(KeyEvent.KEYCODE_ZENKAKU_HANKAKU, "ZENKAKUHANKAKU");
        mKeyMap.put(KeyEvent.KEYCODE_EISU, "EISU");
        mKeyMap.put(KeyEvent.KEYCODE_MUHENKAN, "MUHENKAN");
        mKeyMap.put(KeyEvent.KEYCODE_HENKAN, "HENKAN");
        mKeyMap.put(KeyEvent.KEYCODE_KATAKANA_HIRAGANA, "KATAKANAHIRAGANA");
        mKeyMap.put(KeyEvent.KEYCODE_YEN, "YEN");
        mKeyMap.put(KeyEvent.KEYCODE_RO, "RO");
        mKeyMap.put(KeyEvent.KEYCODE_KANA, "KANA");
        mKeyMap.put(KeyEvent.KEYCODE_ASSIST, "ASSIST");
        mKeyMap.put(KeyEvent.KEYCODE_BRIGHTNESS_DOWN, "BRIGHTNESSDOWN");
        mKeyMap.put(KeyEvent.KEYCODE_BRIGHTNESS_UP, "BRIGHTNESSUP");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, "MEDIAAUDIOTRACK");
        mKeyMap.put(KeyEvent.KEYCODE_PAIRING, "PAIRING");
        // This label keeps an underscore, "MEDIA_TOPMENU", unlike the joined form used for most
        // keys, so a list entry must match it character for character.
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_TOP_MENU, "MEDIA_TOPMENU");
        // "11" and "12" are whole strings and do not overlap "1" or "2": a list entry "1" is
        // cleared only by KEYCODE_1.
        mKeyMap.put(KeyEvent.KEYCODE_11, "11");
        mKeyMap.put(KeyEvent.KEYCODE_12, "12");
        mKeyMap.put(KeyEvent.KEYCODE_LAST_CHANNEL, "LASTCHANNEL");
        mKeyMap.put(KeyEvent.KEYCODE_TV_DATA_SERVICE, "TVDATASERVICE");
        mKeyMap.put(KeyEvent.KEYCODE_VOICE_ASSIST, "VOICEASSIST");
        mKeyMap.put(KeyEvent.KEYCODE_TV_RADIO_SERVICE, "TVRADIOSERVICE");
        mKeyMap.put(KeyEvent.KEYCODE_TV_TELETEXT, "TVTELETEXT");
        mKeyMap.put(KeyEvent.KEYCODE_TV_NUMBER_ENTRY, "TVNUMBERENTRY");
        mKeyMap.put(KeyEvent.KEYCODE_TV_TERRESTRIAL_ANALOG, "TVTERRESTRIALANALOG");
        mKeyMap.put(KeyEvent.KEYCODE_TV_TERRESTRIAL_DIGITAL, "TVTERRESTRIALDIGITAL");
        mKeyMap.put(KeyEvent.KEYCODE_TV_SATELLITE, "TVSATELLITE");
        mKeyMap.put(KeyEvent.KEYCODE_TV_SATELLITE_BS, "TVSATELLITEBS");
        mKeyMap.put(KeyEvent.KEYCODE_TV_SATELLITE_CS, "TVSATELLITECS");
        mKeyMap.put(KeyEvent.KEYCODE_TV_SATELLITE_SERVICE, "TVSATELLITESERVICE");
        mKeyMap.put(KeyEvent.KEYCODE_TV_NETWORK, "TVNETWORK");
        mKeyMap.put(KeyEvent.KEYCODE_TV_ANTENNA_CABLE, "TVANTENNACABLE");
        // TV input labels append the port number, for example TV_INPUT_HDMI_3 gives
        // "TVINPUTHDMI3".
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_HDMI_1, "TVINPUTHDMI1");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_HDMI_2, "TVINPUTHDMI2");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_HDMI_3, "TVINPUTHDMI3");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_HDMI_4, "TVINPUTHDMI4");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_COMPOSITE_1, "TVINPUTCOMPOSITE1");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_COMPOSITE_2, "TVINPUTCOMPOSITE2");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_COMPONENT_1, "TVINPUTCOMPONENT1");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_COMPONENT_2, "TVINPUTCOMPONENT2");
        mKeyMap.put(KeyEvent.KEYCODE_TV_INPUT_VGA_1, "TVINPUTVGA1");
        mKeyMap.put(KeyEvent.KEYCODE_TV_AUDIO_DESCRIPTION, "TVAUDIODESCRIPTION");
        mKeyMap.put(KeyEvent.KEYCODE_TV_AUDIO_DESCRIPTION_MIX_UP, "TVAUDIODESCRIPTIONMIXUP");
        mKeyMap.put(KeyEvent.KEYCODE_TV_AUDIO_DESCRIPTION_MIX_DOWN, "TVAUDIODESCRIPTIONMIXDOWN");
        mKeyMap.put(KeyEvent.KEYCODE_TV_ZOOM_MODE, "TVZOOMMODE");
        mKeyMap.put(KeyEvent.KEYCODE_TV_CONTENTS_MENU, "TVCONTENTSMENU");
        mKeyMap.put(KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU, "TVMEDIACONTEXTMENU");
        mKeyMap.put(KeyEvent.KEYCODE_TV_TIMER_PROGRAMMING, "TVTIMERPROGRAMMING");
        mKeyMap.put(KeyEvent.KEYCODE_HELP, "HELP");
        mKeyMap.put(KeyEvent.KEYCODE_NAVIGATE_PREVIOUS, "NAVIGATEPREVIOUS");
        mKeyMap.put(KeyEvent.KEYCODE_NAVIGATE_NEXT, "NAVIGATENEXT");
        mKeyMap.put(KeyEvent.KEYCODE_NAVIGATE_IN, "NAVIGATEIN");
        mKeyMap.put(KeyEvent.KEYCODE_NAVIGATE_OUT, "NAVIGATEOUT");
        mKeyMap.put(KeyEvent.KEYCODE_STEM_PRIMARY, "STEMPRIMARY");
        // The numbered stem keys keep an underscore, "STEM_1" to "STEM_3", while STEM_PRIMARY is
        // joined as "STEMPRIMARY".
        mKeyMap.put(KeyEvent.KEYCODE_STEM_1, "STEM_1");
        mKeyMap.put(KeyEvent.KEYCODE_STEM_2, "STEM_2");
        mKeyMap.put(KeyEvent.KEYCODE_STEM_3, "STEM_3");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_UP_LEFT, "DPADUPLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN_LEFT, "DPADDOWNLEFT");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_UP_RIGHT, "DPADUPRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN_RIGHT, "DPADDOWNRIGHT");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, "MEDIASKIPFORWARD");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, "MEDIASKIPBACKWARD");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, "MEDIASTEPFORWARD");
        mKeyMap.put(KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, "MEDIASTEPBACKWARD");
        mKeyMap.put(KeyEvent.KEYCODE_SOFT_SLEEP, "SOFTSLEEP");
        mKeyMap.put(KeyEvent.KEYCODE_CUT, "CUT");
        mKeyMap.put(KeyEvent.KEYCODE_COPY, "COPY");
        // PASTE is the last KeyEvent constant entered. The raw codes put after it would replace
        // any label already stored under the same code above.
        mKeyMap.put(KeyEvent.KEYCODE_PASTE, "PASTE");
        // 286 and 287 are device-specific function keys
        if(SystemProperties.getBoolean("ro.gq_change_to_ptt",false)){
             // With the boolean property true, code 286 is labelled "PTT", otherwise "FUNC1".
             // Whichever label is picked is what a key-list entry must spell for a press of code
             // 286 to clear it.
             mKeyMap.put(286, "PTT");
        }else{
              mKeyMap.put(286, "FUNC1");
        }
        // Code 287 is labelled "FUNC2" whatever the properties say.
        mKeyMap.put(287, "FUNC2");
	}

	/**
	 * Returns the static map itself, not a copy, so any put or remove by a caller changes the
	 * labels seen everywhere else in the process. The table is already filled when this returns,
	 * because static initialization finishes before any static method runs.
	 */
	public static HashMap<Integer, String> getKeyMap() {
		return mKeyMap;
	}

	/**
	 * One-entry label list, used as the whole pending-key list when the keymap property equals
	 * "XXX". Unlike the property-driven path, nothing is appended to it, so it holds "POWER" only
	 * once.
	 */
	public static final String[] KEYMAP_XXX = { "POWER", };

}

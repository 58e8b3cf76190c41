package com.syvivia;

public final class R {
  private R() {}

  public static final class array {
    public static int boost_frequency_entries = 0x7f030000;
    public static int in_modes_entries = 0x7f030001;
    public static int status_modes = 0x7f030002;
    public static int status_submodes = 0x7f030003;
    public static int timer_modes_entries = 0x7f030004;

    private array() {}
  }

  public static final class color {
    public static int fg_primary = 0x7f0602b5;
    public static int md_theme_onPrimary = 0x7f0602b6;
    public static int md_theme_primary = 0x7f0602b7;

    private color() {}
  }

  public static final class drawable {
    public static int brookvent_logo = 0x7f080079;
    public static int field_bg_changed = 0x7f080087;
    public static int field_bg_default = 0x7f080088;
    public static int ic_import = 0x7f080092;
    public static int ic_launcher_background = 0x7f080094;
    public static int ic_restore = 0x7f08009c;
    public static int ic_save = 0x7f08009d;
    public static int ic_share = 0x7f08009f;
    public static int nfc = 0x7f0800dc;
    public static int readonly_field_bg = 0x7f0800ea;

    private drawable() {}
  }

  public static final class id {
    public static int about_scroll = 0x7f09000e;
    public static int action_bar = 0x7f090031;
    public static int appbar = 0x7f09004d;
    public static int btnBoostActivation = 0x7f09005c;
    public static int btnCalibrate = 0x7f09005d;
    public static int btnCalibrateRtc = 0x7f09005e;
    public static int btnClock = 0x7f09005f;
    public static int btnParams = 0x7f090060;
    public static int btnRead = 0x7f090061;
    public static int btnReadStatus = 0x7f090062;
    public static int btnSetTime = 0x7f090063;
    public static int btnStatus = 0x7f090064;
    public static int btnTimerOff = 0x7f090065;
    public static int btnTimerOn = 0x7f090066;
    public static int btnWrite = 0x7f090067;
    public static int clock_root = 0x7f090078;
    public static int content = 0x7f090080;
    public static int divider = 0x7f09009c;
    public static int drawer_layout = 0x7f0900a3;
    public static int etA0Max = 0x7f0900b2;
    public static int etA0Min = 0x7f0900b3;
    public static int etBoostDuration = 0x7f0900b4;
    public static int etModbusAddress = 0x7f0900b5;
    public static int etSet1Power = 0x7f0900b6;
    public static int etSet1Pressure = 0x7f0900b7;
    public static int etSet2Power = 0x7f0900b8;
    public static int etSet2Pressure = 0x7f0900b9;
    public static int form = 0x7f0900cb;
    public static int fragment_container = 0x7f0900cc;
    public static int headerTabs = 0x7f0900d6;
    public static int help_scroll = 0x7f0900d8;
    public static int ivImport = 0x7f0900ee;
    public static int ivRestore = 0x7f0900ef;
    public static int ivSave = 0x7f0900f0;
    public static int ivShare = 0x7f0900f1;
    public static int lblSet = 0x7f0900f6;
    public static int nav_about = 0x7f09013c;
    public static int nav_clock = 0x7f09013d;
    public static int nav_help = 0x7f09013f;
    public static int nav_parameters = 0x7f090141;
    public static int nav_status = 0x7f090142;
    public static int nav_view = 0x7f090143;
    public static int params_root = 0x7f090166;
    public static int scroll = 0x7f090188;
    public static int spBoostFrequency = 0x7f0901a7;
    public static int spInMode = 0x7f0901a8;
    public static int spModbusAccess = 0x7f0901a9;
    public static int spModbusBaud = 0x7f0901aa;
    public static int spTimerMode = 0x7f0901ab;
    public static int status_root = 0x7f0901bd;
    public static int swDst = 0x7f0901c2;
    public static int swErval = 0x7f0901c3;
    public static int swInLevel = 0x7f0901c4;
    public static int swOut = 0x7f0901c5;
    public static int swSet1Mode = 0x7f0901c6;
    public static int swSet2Mode = 0x7f0901c7;
    public static int title = 0x7f0901e7;
    public static int titleBlock = 0x7f0901e8;
    public static int titleDivider = 0x7f0901e9;
    public static int titleIcons = 0x7f0901eb;
    public static int titleWrapper = 0x7f0901ec;
    public static int toolbar = 0x7f0901ef;
    public static int tvCurrentTime = 0x7f0901fe;
    public static int tvDstLabel = 0x7f0901ff;
    public static int tvErval = 0x7f090200;
    public static int tvErvalLabel = 0x7f090201;
    public static int tvFan = 0x7f090202;
    public static int tvFw = 0x7f090203;
    public static int tvInLevelLabel = 0x7f090204;
    public static int tvInState = 0x7f090205;
    public static int tvMode = 0x7f090206;
    public static int tvNfcWarning = 0x7f090207;
    public static int tvOutLabel = 0x7f090208;
    public static int tvOutState = 0x7f090209;
    public static int tvPressure = 0x7f09020a;
    public static int tvRtcCal = 0x7f09020b;
    public static int tvSensorCal = 0x7f09020c;
    public static int tvSet = 0x7f09020d;
    public static int tvSet1ModeLabel = 0x7f09020e;
    public static int tvSet2ModeLabel = 0x7f09020f;
    public static int tvSubmode = 0x7f090210;
    public static int tvTitle = 0x7f090211;
    public static int tvUpdatedAt = 0x7f090212;
    public static int tv_version = 0x7f090213;
    public static int unitFan = 0x7f090216;
    public static int unitPressure = 0x7f090217;
    public static int unitRtcCal = 0x7f090218;
    public static int unitSensorCal = 0x7f090219;
    public static int unitSet = 0x7f09021a;
    public static int versionText = 0x7f09021e;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;
    public static int drawer_footer = 0x7f0c002d;
    public static int fragment_about = 0x7f0c002e;
    public static int fragment_clock = 0x7f0c002f;
    public static int fragment_help = 0x7f0c0030;
    public static int fragment_parameters = 0x7f0c0031;
    public static int fragment_status = 0x7f0c0032;
    public static int spinner_item_small = 0x7f0c0071;

    private layout() {}
  }

  public static final class menu {
    public static int drawer_menu = 0x7f0e0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;
    public static int menu_status = 0x7f11009e;
    public static int navigation_drawer_close = 0x7f1100df;
    public static int navigation_drawer_open = 0x7f1100e0;

    private string() {}
  }

  public static final class style {
    public static int HelpParagraph = 0x7f120127;
    public static int Theme_SyviVia = 0x7f120227;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f140000;
    public static int nfc_tech_filter = 0x7f140001;

    private xml() {}
  }
}

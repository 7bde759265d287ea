package fyi.quiver.karoo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_quiver = 0x7f07005d;

    private drawable() {}
  }

  public static final class id {
    public static int backfillButton = 0x7f08003e;
    public static int bikeInput = 0x7f080040;
    public static int pairButton = 0x7f080071;
    public static int pairCodeInput = 0x7f080072;
    public static int probeButton = 0x7f080074;
    public static int saveButton = 0x7f08007b;
    public static int statusText = 0x7f080095;
    public static int syncButton = 0x7f080098;
    public static int testButton = 0x7f0800a7;
    public static int tokenInput = 0x7f0800b0;
    public static int urlInput = 0x7f0800b6;

    private id() {}
  }

  public static final class layout {
    public static int activity_settings = 0x7f0b001c;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c001c;
    public static int backfilling = 0x7f0c001d;
    public static int btn_backfill = 0x7f0c001e;
    public static int btn_pair = 0x7f0c001f;
    public static int btn_probe = 0x7f0c0020;
    public static int btn_save = 0x7f0c0021;
    public static int btn_sync = 0x7f0c0022;
    public static int btn_test = 0x7f0c0023;
    public static int extension_name = 0x7f0c002b;
    public static int hint_bike = 0x7f0c002c;
    public static int hint_pair = 0x7f0c002d;
    public static int hint_token = 0x7f0c002e;
    public static int label_bike = 0x7f0c002f;
    public static int label_pair = 0x7f0c0030;
    public static int label_token = 0x7f0c0031;
    public static int label_url = 0x7f0c0032;
    public static int pair_code_missing = 0x7f0c0033;
    public static int pair_hint = 0x7f0c0034;
    public static int pair_ok = 0x7f0c0035;
    public static int pairing = 0x7f0c0036;
    public static int saved = 0x7f0c0037;
    public static int settings_blurb = 0x7f0c0039;
    public static int settings_title = 0x7f0c003a;
    public static int storage_needed = 0x7f0c003c;
    public static int syncing_garage = 0x7f0c003d;
    public static int token_missing = 0x7f0c003e;
    public static int token_warn = 0x7f0c003f;

    private string() {}
  }

  public static final class style {
    public static int Theme_QuiverKaroo = 0x7f0d010a;

    private style() {}
  }

  public static final class xml {
    public static int extension_info = 0x7f0f0000;

    private xml() {}
  }
}

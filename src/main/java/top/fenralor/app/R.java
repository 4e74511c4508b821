package top.fenralor.app;

/** Application resources */
public final class R {

  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c001c;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class id {
    private id() {}
    public static int web = 0x7f0800b3;
    public static int status = 0x7f08008f;
  }

  public static final class style {
    private style() {}
    public static int Theme_Hyk = 0x7f0d010a;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0f0000;
    public static int network_security_config = 0x7f0f0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f07005d;
  }
}

package com.lannelio.poet;

public final class R {
  private R() {
  }

  public static final class color {
    public static int launcher_background=0x7f020004;

    private color() {
    }
  }

  public static final class drawable {
    public static int launcher_foreground=0x7f040006;

    private drawable() {
    }
  }

  public static final class font {
    public static int source_han_serif=0x7f050000;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name=0x7f0a0001;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Poet=0x7f0b000a;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f0d0000;

    private xml() {
    }
  }
}

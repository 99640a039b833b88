package org.ixrafen.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_leaf = 2130968582;

    private drawable() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;

    private xml() {}
  }
}

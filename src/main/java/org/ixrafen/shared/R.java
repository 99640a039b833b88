package org.ixrafen.shared;

public final class R {
  private R() {}
}

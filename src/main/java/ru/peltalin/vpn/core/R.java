package ru.peltalin.vpn.core;

public final class R {
  private R() {}
}

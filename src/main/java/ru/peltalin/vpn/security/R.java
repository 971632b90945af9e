package ru.peltalin.vpn.security;

public final class R {
  private R() {}
}

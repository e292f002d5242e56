package com.quatetix.pos.print;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt printer settings, kept in the app's preferences where printing
 * reads them.
 */
public final class PrinterConfig {

  private static final String PREFS = "printer";

  /** "none", "system" or "bluetooth". */
  public String type = "none";
  /** The Bluetooth printer's MAC address. */
  public String address = "";
  /** Kick the cash drawer before the bill. */
  public boolean drawer = false;
  /** Cut the paper after the bill. */
  public boolean cut = true;

  public static PrinterConfig load(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    PrinterConfig cfg = new PrinterConfig();
    cfg.type = prefs.getString("type", cfg.type);
    cfg.address = prefs.getString("address", cfg.address);
    cfg.drawer = prefs.getBoolean("drawer", cfg.drawer);
    cfg.cut = prefs.getBoolean("cut", cfg.cut);
    return cfg;
  }

  public void save(Context context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("type", type)
        .putString("address", address)
        .putBoolean("drawer", drawer)
        .putBoolean("cut", cut)
        .apply();
  }

  /** Absent keys keep their defaults. */
  public static PrinterConfig fromJson(JSONObject json) {
    PrinterConfig cfg = new PrinterConfig();
    cfg.type = json.optString("type", cfg.type);
    cfg.address = json.optString("address", cfg.address);
    cfg.drawer = json.optBoolean("drawer", cfg.drawer);
    cfg.cut = json.optBoolean("cut", cfg.cut);
    return cfg;
  }

  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("type", type)
        .put("address", address)
        .put("drawer", drawer)
        .put("cut", cut);
  }

  /** The print head's dots at 8 dots/mm: 384 for 58 mm paper, 576 for 80 mm. */
  int dotsFor(double widthMm) {
    return widthMm <= 60 ? 384 : 576;
  }
}

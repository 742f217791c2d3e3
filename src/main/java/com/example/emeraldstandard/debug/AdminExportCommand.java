/*
 * Handles an admin-only command that dumps recent rows from one of several SQLite database files
 * in the plugin data folder into a timestamped CSV or HTML file under an exports folder. onCommand
 * checks permission, parses the dataset name and the optional arguments, then picks a fixed query
 * and hands it to exportSql. exportSql binds the parameters, runs the query and passes the open
 * result set to writeCsv or writeHtml. Each writer streams rows straight to disk and returns the
 * file and row count, which onCommand reports to the sender. Any exception along the way becomes a
 * warning message rather than propagating.
 */
package com.example.emeraldstandard.debug;

import com.example.emeraldstandard.util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

public final class AdminExportCommand implements CommandExecutor, TabCompleter {
  private final Plugin plugin;

  public AdminExportCommand(Plugin plugin) { this.plugin = plugin; }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Either the permission node or operator status is enough; every branch returns true so Bukkit
    // never prints the command's usage text itself.
    if (!sender.hasPermission("emeraldstandard.admin") && !sender.isOp()) {
      sender.sendMessage(TextUtil.warn("You don't have permission."));
      return true;
    }
    if (args.length == 0) {
      sender.sendMessage(TextUtil.info("Usage: /esexport <treasury|credit|loans|companies|abuse|pricehistory> [args] [csv|html]"));
      return true;
    }
    String ds = args[0].toLowerCase(Locale.ROOT);

    String fmt = "csv";
    String material = null;
    int limit = 5000;
    // Trailing arguments may come in any order: csv or html sets the format, the first other
    // argument for pricehistory becomes the material, and anything else is tried as a row limit,
    // with unparseable values ignored; "pricehistory diamond 200 html" gives material diamond,
    // limit 200, format html.
    for (int i = 1; i < args.length; i++) {
      String a = args[i].toLowerCase(Locale.ROOT);
      if (a.equals("csv") || a.equals("html")) fmt = a;
      else if (ds.equals("pricehistory") && material == null) material = args[i];
      else {
        try { limit = Integer.parseInt(args[i]); } catch (Exception ignored) {}
      }
    }

    try {
      ExportResult r;
      // Aliases such as creditevents run the same query, and the LIMIT placeholder is always bound
      // from limit.
      switch (ds) {
        case "treasury" -> r = exportSql("treasury.db", "treasury_ledger",
            "SELECT ts,kind,amount_cents,source,ref,metadata FROM treasury_ledger ORDER BY ts DESC LIMIT ?",
            params(limit), fmt, "treasury_ledger");
        case "credit", "creditevents" -> r = exportSql("credit.db", "credit_events",
            "SELECT id,uuid,event_type,delta,reason,counterparty_uuid,notional_cents,multiplier,metadata,created_at FROM credit_events ORDER BY created_at DESC LIMIT ?",
            params(limit), fmt, "credit_events");
        case "loans", "loanbook" -> r = exportSql("loan.db", "loans",
            "SELECT * FROM loans ORDER BY issued_at DESC LIMIT ?",
            params(limit), fmt, "loan_book");
        case "companies", "companyproposals" -> r = exportSql("company.db", "company_proposals",
            "SELECT id,company_id,kind,proposer_uuid,cost_emeralds,status,created_at,resolved_at FROM company_proposals ORDER BY created_at DESC LIMIT ?",
            params(limit), fmt, "company_proposals");
        case "abuse", "antiabuse" -> r = exportSql("abuse.db", "abuse_events",
            "SELECT id,ts,uuid,kind,severity,details FROM abuse_events ORDER BY ts DESC LIMIT ?",
            params(limit), fmt, "anti_abuse_events");
        case "pricehistory" -> {
          if (material == null) throw new IllegalArgumentException("Usage: /esexport pricehistory <material> [csv|html] [limit]");
          // The canonical enum name is what gets bound and used in the file prefix, so "diamond"
          // queries material DIAMOND and writes price_history_diamond_….
          Material m = Material.matchMaterial(material.toUpperCase(Locale.ROOT));
          if (m == null) throw new IllegalArgumentException("Unknown material: " + material);
          // The material comes before the limit in params to match the placeholder order in the
          // SQL.
          r = exportSql("market.db", "price_history",
              "SELECT material,bucket_ms,price_cents,volume FROM price_history WHERE material=? ORDER BY bucket_ms DESC LIMIT ?",
              params(m.name(), limit), fmt, "price_history_" + m.name().toLowerCase(Locale.ROOT));
        }
        default -> throw new IllegalArgumentException("Unknown export dataset.");
      }
      // r is always assigned here, because every case that does not throw sets it.
      sender.sendMessage(TextUtil.ok("Exported " + ds + " to " + r.file.getName() + " (" + r.rows + " rows, " + fmt + ")"));
      return true;
    } catch (Exception e) {
      sender.sendMessage(TextUtil.warn("Export failed: " + e.getMessage()));
      return true;
    }
  }

  /**
   * The varargs order is kept, and exportSql binds the placeholders in that order.
   */
  private static List<Object> params(Object... values) {
    return Arrays.asList(values);
  }

  @Override
  public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
    if (args.length == 1) return List.of("treasury", "credit", "loans", "companies", "abuse", "pricehistory");
    if (args.length >= 2) {
      // A second argument after pricehistory is the material slot, so fixed material names are
      // offered; any other later argument gets the format choices.
      if (args[0].equalsIgnoreCase("pricehistory") && args.length == 2) return List.of("emerald", "diamond", "iron_ingot", "gold_ingot", "cooked_beef", "potion", "splash_potion", "lingering_potion");
      return List.of("csv", "html");
    }
    return List.of();
  }

  private ExportResult exportSql(String dbName, String tableCheck, String sql, List<Object> params, String fmt,
                                 String filePrefix) throws Exception {
    File db = new File(plugin.getDataFolder(), dbName);
    // The existence check runs before connecting, so a missing database reports its file name
    // instead of reaching the driver.
    if (!db.exists()) throw new FileNotFoundException(dbName + " not found");
    File outDir = new File(plugin.getDataFolder(), "exports");
    outDir.mkdirs();
    // The stamp uses the server's local time to the second, in the form yyyyMMdd_HHmmss.
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // Any format other than html gets a .csv extension, matching the writer chosen below.
    File out = new File(outDir, filePrefix + "_" + stamp + "." + (fmt.equals("html") ? "html" : "csv"));

    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
         PreparedStatement ps = c.prepareStatement(sql)) {
      // JDBC parameter indexes start at 1; Integer and Long are bound natively and everything else
      // as text via String.valueOf.
      int idx = 1;
      for (Object p : params) {
        if (p instanceof Integer i) ps.setInt(idx++, i);
        else if (p instanceof Long l) ps.setLong(idx++, l);
        else ps.setString(idx++, String.valueOf(p));
      }
      // The writers consume the result set inside these try blocks, so the connection, statement
      // and result set stay open until the file is written.
      try (ResultSet rs = ps.executeQuery()) {
        if (fmt.equals("html")) return writeHtml(rs, out);
        return writeCsv(rs, out);
      }
    }
  }

  private ExportResult writeCsv(ResultSet rs, File out) throws Exception {
    ResultSetMetaData md = rs.getMetaData();
    int cols = md.getColumnCount();
    int rows = 0;
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      // Column labels are used for the header, so an SQL alias appears in place of the raw column
      // name.
      for (int i = 1; i <= cols; i++) {
        if (i > 1) w.write(',');
        w.write(csv(md.getColumnLabel(i)));
      }
      w.write("\n");
      while (rs.next()) {
        for (int i = 1; i <= cols; i++) {
          if (i > 1) w.write(',');
          Object v = rs.getObject(i);
          // SQL NULL becomes an empty field, the same as an empty string.
          w.write(csv(v == null ? "" : String.valueOf(v)));
        }
        w.write("\n");
        rows++;
      }
    }
    return new ExportResult(out, rows);
  }

  private @NonNull @Contract("_, _ -> new") ExportResult writeHtml(@NonNull ResultSet rs, File out) throws Exception {
    ResultSetMetaData md = rs.getMetaData();
    int cols = md.getColumnCount();
    int rows = 0;
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      w.write("<!doctype html><html><head><meta charset='utf-8'><title>EmeraldStandard Export</title>");
      w.write("<style>body{font-family:system-ui;margin:20px}table{border-collapse:collapse;width:100%}th,td{border:1px solid #ddd;padding:6px 8px;font-size:12px}th{position:sticky;top:0;background:#f6f6f6}tr:nth-child(even){background:#fafafa}</style>");
      w.write("</head><body><h1>EmeraldStandard Export</h1><table><thead><tr>");
      // Labels and cell values pass through esc, so angle brackets and ampersands in data show as
      // text.
      for (int i = 1; i <= cols; i++) w.write("<th>" + esc(md.getColumnLabel(i)) + "</th>");
      w.write("</tr></thead><tbody>");
      while (rs.next()) {
        w.write("<tr>");
        for (int i = 1; i <= cols; i++) {
          Object v = rs.getObject(i);
          w.write("<td>" + esc(v == null ? "" : String.valueOf(v)) + "</td>");
        }
        w.write("</tr>");
        rows++;
      }
      // The row count is also printed below the table.
      w.write("</tbody></table><p>Rows: " + rows + "</p></body></html>");
    }
    return new ExportResult(out, rows);
  }

  private static String csv(String s) {
    if (s == null) return "";
    // A field is quoted only if it has a comma, newline or double quote; quotes are always
    // doubled, so a"b becomes "a""b".
    boolean q = s.contains(",") || s.contains("\n") || s.contains("\"");
    String t = s.replace("\"", "\"\"");
    return q ? "\"" + t + "\"" : t;
  }

  private static String esc(String s) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Carries the written file and its row count back to onCommand for the report.
   */
  private record ExportResult(File file, int rows) {

  }
}

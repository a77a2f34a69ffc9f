/*
 * Parses a list of text lines into three ordered parts: top-level key=value entries, named blocks,
 * and network blocks keyed by ssid. It can also copy, merge and write the result. The parsing
 * constructor fills the entries map and the two block lists. copy and merge build new instances
 * from those collections and do not modify the originals. findNetwork looks up a network by its
 * unquoted ssid, and both merge and hasNetworkMissingIn depend on it. writeTo writes the entries
 * first, then the named blocks, then the networks.
 */
package app.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class SupplicantConfig implements Cloneable {
   /**
    * Parsed network blocks in input order, each named by its ssid with surrounding quotes removed;
    * searched by findNetwork and optionally filtered in writeTo.
    */
   public ArrayList<NetworkBlock> networks;
   /**
    * Non-network named blocks in input order, written before any network block.
    */
   private ArrayList<ConfigBlock> blocks;
   /**
    * Top-level settings in order of first appearance; a repeated key keeps its first position but
    * takes the later value.
    */
   private LinkedHashMap<String, String> entries;
   
   @Override
   public final Object clone() {
      // Delegates to copy, so the clone has its own maps and lists and changing its collections
      // leaves this config unchanged.
      return this.copy();
   }
   
   public SupplicantConfig() {
      super();
      this.entries = new LinkedHashMap<>();
      this.blocks = new ArrayList<>();
      this.networks = new ArrayList<>();
   }
   
   // Parses config lines: top-level key=value entries, named "name={" blocks and "network={" blocks.
   public SupplicantConfig(final List<String> lines) {
      this();
      // The block currently open, or null at top level; key=value lines go into it until a lone
      // closing brace.
      ConfigBlock block = null;
      for (final String rawLine : lines) {
         final String line = rawLine.trim();
         if (!line.contains("=")) {
            // A block is only stored when its closing brace arrives and it has a name; a network
            // block without an ssid line is dropped, and so is a block left open at the end of
            // input. A closing brace ends the block, so later top-level entries stay top-level.
            if (!line.equals("}") || block == null) continue;
            if (block.name != null) {
               if (block instanceof NetworkBlock) this.networks.add((NetworkBlock) block); else this.blocks.add(block);
            }
            block = null;
         }
         else {
            if (line.contains("={")) {
               // Opening a new block while another is still open replaces the reference, so the
               // unfinished block is never stored.
               if (line.equals("network={")) block = new NetworkBlock(); else {
                  block = new ConfigBlock();
                  // The last two characters are cut off, so the line "cred={" gives the name cred.
                  block.name = line.substring(0, line.length() - 2);
               }
            }
            else {
               // The line is known to contain '=', so index is never -1; the key is everything
               // before the first '=' and the value keeps any later '=' characters.
               final int index = line.indexOf('=');
               final String key = line.substring(0, index);
               final String value = line.substring(index + 1);
               if (block != null) {
                  if (block instanceof NetworkBlock && key.equals("ssid")) {
                     // A quoted ssid is stored without its quotes as the block name, for example
                     // "\"home\"" becomes home; the raw value with quotes stays in values. An
                     // empty value or a lone quote is kept as it is.
                     if (value.length() > 1 && value.substring(0, 1).equals("\"")) block.name = value.substring(1, value.length() - 1); else block.name = value;
                  }
                  block.values.put(key, value);
               }
               else this.entries.put(key, value);
            }
         }
      }
   }
   
   public final SupplicantConfig copy() {
      final SupplicantConfig cfg = new SupplicantConfig();
      // Entries are copied one by one into the new LinkedHashMap, so their order is kept.
      for (final String key : this.entries.keySet()) cfg.entries.put(key, this.entries.get(key));
      for (final ConfigBlock b : this.blocks) cfg.blocks.add(b.copy());
      // copyAsNetwork keeps the copies typed as NetworkBlock, so findNetwork and writeTo still
      // handle them as networks.
      for (final NetworkBlock n : this.networks) cfg.networks.add(n.copyAsNetwork());
      return cfg;
   }
   
   public final NetworkBlock findNetwork(String ssid) {
      // An empty string, "0x" and "<unknown ssid>" are treated as having no ssid and return null
      // without searching.
      if (!(ssid == null || ssid.equals("") || ssid.equals("0x") || ssid.equals("<unknown ssid>"))) {
         // A quoted argument is unquoted the same way the parser unquotes ssid values, so both
         // "\"home\"" and home match a network named home.
         if (ssid.length() > 1 && ssid.substring(0, 1).equals("\"")) ssid = ssid.substring(1, ssid.length() - 1);
         for (final NetworkBlock n : this.networks) {
            // When two networks share a name, the first one in list order is returned.
            if (n.name != null && n.name.equals(ssid)) return n;
         }
         return null;
      }
      return null;
   }
   
   public final boolean hasNetworks() {
      return this.networks.size() > 0;
   }
   
   public final boolean isSsEncrypted() {
      for (final String key : this.entries.keySet()) {
         // Only the presence of this top-level key matters; its value is never read.
         if (key.equals("ss_enc")) return true;
      }
      return false;
   }

   // True if at least one of this config's networks is not present in the given config.
   public final boolean hasNetworkMissingIn(SupplicantConfig config) {
      for (final NetworkBlock b : this.networks) {
         // The comparison uses the unquoted name and is exact and case-sensitive.
         if (config.findNetwork(b.getName()) == null) return true;
      }
      return false;
   }
   
   public final void writeTo(final FileOutputStream out, final String[] onlyWith) throws IOException { 
      final List<String> lines = new ArrayList<>();
      // Each block is preceded by a blank line and its values are tab-indented.
      for (final String key : this.entries.keySet()) lines.add(key + "=" + this.entries.get(key));
      for (final ConfigBlock b : this.blocks) {
         lines.add("");
         lines.add(b.getName() + "={");
         for (final String key : b.values.keySet()) lines.add("\t" + key + "=" + b.values.get(key));
         lines.add("}");
      }
      for (final NetworkBlock n : this.networks) {
         // A null or empty filter writes every network; with a filter such as {"home"}, only
         // networks whose unquoted name equals one of the listed strings are written.
         boolean include = (onlyWith == null || onlyWith.length == 0);
         if (!include) for (final String s : onlyWith) {
            if (!n.name.equals(s)) continue;
            include = true;
            break;
         }
         if (!include) continue;
         lines.add("");
         lines.add("network={");
         // Values are written exactly as stored, so a quoted ssid keeps its quotes in the output.
         for (final String key : n.values.keySet()) lines.add("\t" + key + "=" + n.values.get(key));
         lines.add("}");
      }
      // Each line is encoded with getBytes and written with its own write call, ending in a
      // newline.
      for (final String line : lines) out.write((line + "\n").getBytes());
   }
   
   // Merges the first three configs; earlier configs take precedence for existing keys and blocks.
   public static SupplicantConfig merge(final SupplicantConfig ...configs) {
      SupplicantConfig result = null;
      // The array must hold at least three elements, though any of them may be null.
      for (int i = 0; i < 3; ++i) {
         final SupplicantConfig cfg = configs[i];
         if (cfg != null) {
            if (result != null) {
               for (final String key : cfg.entries.keySet()) {
                  // A key already taken from an earlier config is kept, so the earliest config's
                  // value wins.
                  if (!result.entries.containsKey(key)) result.entries.put(key, cfg.entries.get(key));
               }
               for (final ConfigBlock b : cfg.blocks) {
                  ConfigBlock existing = null;
                  final String name = b.name;
                  if (name != null) {
                     for (final ConfigBlock c : result.blocks) {
                        if (c.name == null || !c.name.equals(name)) continue;
                        existing = c;
                        break;
                     }
                  }
                  // A block whose name matches an existing block is skipped entirely; its values
                  // are not combined, unlike networks.
                  if (existing != null) continue;
                  result.blocks.add(b.copy());
               }
               for (final NetworkBlock n : cfg.networks) {
                  // Networks with the same name are combined: if the first config has home with
                  // psk=a and a later one has home with psk=b and priority=5, the result keeps
                  // psk=a and gains priority=5.
                  final NetworkBlock existing = result.findNetwork(n.name);
                  if (existing != null) {
                     existing.mergeFrom(n);
                  }
                  else {
                     result.networks.add(n.copyAsNetwork());
                  }
               }
            }
            else {
               // The first non-null config is copied rather than used directly, so mergeFrom on
               // the result never alters any input config.
               result = cfg.copy();
            }
         }
      }
      // If all three inputs are null, an empty config is returned rather than null.
      return (result == null) ? new SupplicantConfig() : result;
   }
   
   public class ConfigBlock implements Cloneable {
      protected LinkedHashMap<String, String> values;
      protected String name;
      
      @Override
       public Object clone() {
         return this.copy();
      }
      
      public ConfigBlock() {
         super();
         this.name = null;
         this.values = new LinkedHashMap<>();
      }
      
      public ConfigBlock copy() {
         final ConfigBlock dest = SupplicantConfig.this.new ConfigBlock();
         dest.name = this.name;
         for (final String key : this.values.keySet()) {
            // Only the map is new and the strings are shared, so later puts on either block do not
            // affect the other.
            dest.values.put(key, this.values.get(key));
         }
         return dest;
      }
      
      public final void mergeFrom(final NetworkBlock n) {
         for (final String key : n.values.keySet()) {
            // Only keys this block lacks are added; existing values and the block name stay
            // unchanged.
            if (!this.values.containsKey(key)) this.values.put(key, n.values.get(key));
         }
      }
      
      public final String getName() {
         return this.name;
      }
   }
   
   public final class NetworkBlock extends ConfigBlock {
      @Override
       public final ConfigBlock copy() {
         // Overriding copy means copying through a ConfigBlock reference still produces a
         // NetworkBlock.
         return this.copyAsNetwork();
      }
      
      public NetworkBlock() {
         super();
      }
      
      public final NetworkBlock copyAsNetwork() {
         final NetworkBlock dest = SupplicantConfig.this.new NetworkBlock();
         dest.name = this.name;
         for (final String key : this.values.keySet()) {
            dest.values.put(key, this.values.get(key));
         }
         return dest;
      }
   }
}

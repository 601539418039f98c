/*
 * Standalone tool that walks fixed directory roots, skipping excluded paths, and parses every
 * file's text as a diagram library. A library is either a JSON meta-diagram specification or an
 * XML wrapper whose first child holds JSON. For each enabled library with a short name and a
 * library id it records type and id, and it keeps every selectable palette item. main then prints
 * the type/id pairs as one JSON array, followed by one paletteItems.push line per item, all to
 * standard error.
 */
package app.publish;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class PaletteScanner {
  
  public static void main(String[] args) throws IOException {
    
    // Roots are scanned in this order; if a later library has the same type, its id replaces the
    // earlier one while the key keeps its first position in the output.
    ArrayList<File> roots = new ArrayList<File>();
    roots.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/ROOT/WEB-INF/repository/webdiagram/palettes/"));
    roots.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/"));

    // scanFile compares with File.equals on the path, so entries must spell the same paths as
    // those listed under the roots; File drops the trailing slash, so the slashed forms still
    // match.
    ArrayList<File> excludes = new ArrayList<File>();
    excludes.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/images"));
    excludes.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/templates/"));
    excludes.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/index.json"));
    excludes.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/library.json"));
    excludes.add(new File("/home/devuser/CanDelete/VPServer/webserver/webapps/diagrams/bundle/ibm_cloud_architecture/images/"));

    
    LinkedHashMap<String, String> libraryIds = new LinkedHashMap<String, String>();
    ArrayList<PaletteItem> items = new ArrayList<PaletteItem>();
    for (File root : roots) {
      scanFile(root, excludes, libraryIds, items);
    }
    
    JsonArray a = new JsonArray(libraryIds.size());
    Iterator<String> i = libraryIds.keySet().iterator();
    while (i.hasNext()) {
      String type = i.next();
      String libraryId = libraryIds.get(type);
      JsonObject o = new JsonObject();
      o.addProperty("type", type);
      o.addProperty("libraryId", libraryId);
      a.add(o);
    }
    System.err.println(new Gson().toJson(a));
    
    for (PaletteItem item : items) {
      // Each item's json is written between single quotes as a script statement.
      System.err.println("    paletteItems.push('" + item.json + "');");
    }
    
  }
  
  /**
   * Recurses depth-first: an excluded path skips its whole subtree, a directory recurses into each
   * child in listFiles order, and a file is read fully and parsed. Files that parse to no
   * descriptor add nothing.
   */
  private static void scanFile(File file, ArrayList<File> excludes, LinkedHashMap<String, String> libraryIds, ArrayList<PaletteItem> items) throws IOException {
    if (excludes.contains(file)) return;
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (File f : files) {
        scanFile(f, excludes, libraryIds, items);
      }
    } else {
      // Reads in 10 KiB chunks until read stops returning a positive count.
      byte buf[] = new byte[1024 * 10];
      FileInputStream is = new FileInputStream(file);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int len = is.read(buf);
      while (len > 0) {
        os.write(buf, 0, len);
        len = is.read(buf);
      }
      is.close();
      
      // Bytes are decoded with the platform default charset.
      String s = new String(os.toByteArray());
      DiagramLibrary library = new DiagramRecord(file);
      DiagramDescriptor descriptor = parseLibrary(s, library);
      if (descriptor != null) {
        // Only enabled descriptors contribute a type/id pair, but selectable items are collected
        // from every descriptor, enabled or not.
        if (descriptor.enabled) {
          String type = descriptor.getShortName();
          if (type != null) {
            String libraryId = library.getLibraryId();
            if (libraryId != null) {
              libraryIds.put(type, libraryId);
            }
          }
        }
        PaletteItem[] elements = descriptor.elements;
        for (PaletteItem element : elements) {
          if (element.isSelectable()) {
            items.add(element);
          }
        }
      }
    }
  }
  
  /**
   * Tries to read the text as a JSON object first; any parse failure or non-object result falls
   * through to XML. A root tag MetaDiagramSpecificationLibrary means its first child's text is a
   * JSON object for parseMetaDiagram, and mxlibrary means it is a JSON array for parseMxLibrary.
   * Any other root tag returns null.
   */
  public static DiagramDescriptor parseLibrary(String source, DiagramLibrary library) {
    JsonObject o = null;
    try {
      o = new com.google.gson.JsonParser().parse(source).getAsJsonObject();
    } catch (Exception ignore) {}
    
    if (o != null) {
      return parseMetaDiagram(o, library);
    } else {  
      XmlElement eLibrary = new XmlReader().parse(source).getRoot();
      String tag = eLibrary.getName();
      if ("MetaDiagramSpecificationLibrary".equals(tag)) {
        String json = eLibrary.getChildAt(0).getText();
        JsonObject jLibrary = new com.google.gson.JsonParser().parse(json).getAsJsonObject();
        return parseMetaDiagram(jLibrary, library);
      } else if ("mxlibrary".equals(tag)) {
        String json = eLibrary.getChildAt(0).getText();
        JsonArray jLibrary = new com.google.gson.JsonParser().parse(json).getAsJsonArray();
        return parseMxLibrary(jLibrary, library);
      }
    }
    return null;
  }

  /**
   * Indexes diagramElements by type, with a later duplicate type replacing the earlier one. It
   * gathers sidebar items from the top-level sidebarItems and then from each
   * editor.sidebar.categories[].items, and turns each item with non-blank tags into a PaletteItem.
   * The "namespace" and "diagramElements" keys must be present. The descriptor counts as enabled
   * only when the library has a "stencil" key.
   */
  private static DiagramDescriptor parseMetaDiagram(JsonObject jLibrary, DiagramLibrary library) {
    ArrayList<PaletteItem> items = new ArrayList<PaletteItem>();
    String namespace = jLibrary.get("namespace").getAsString();
    JsonArray a = jLibrary.getAsJsonArray("diagramElements");
    LinkedHashMap<String, JsonObject> idx = new LinkedHashMap<String, JsonObject>();
    for (int i = 0; i < a.size(); i++) {
      JsonObject o = a.get(i).getAsJsonObject();
      String type = o.get("type").getAsString();
      idx.put(type, o);
    }
    ArrayList<JsonObject> sideItems = new ArrayList<JsonObject>();
    JsonArray b;
    if (jLibrary.has("sidebarItems")) {
      b = jLibrary.getAsJsonArray("sidebarItems");
      for (int i = 0; i < b.size(); i++) {
        sideItems.add(b.get(i).getAsJsonObject());
      }
    }
    if (jLibrary.has("editor")) {
      JsonObject b1 = jLibrary.getAsJsonObject("editor");
      if (b1.has("sidebar")) {
        b1 = b1.getAsJsonObject("sidebar");
        if (b1.has("categories")) {
          b = b1.getAsJsonArray("categories");
          for (int i = 0; i < b.size(); i++) {
            JsonObject item = b.get(i).getAsJsonObject();
            if (item.has("items")) {
              JsonArray items2 = item.getAsJsonArray("items");
              for (int j = 0; j < items2.size(); j++) {
                sideItems.add(items2.get(j).getAsJsonObject());
              }
            }
          }
        }
      }
    }
    
    for (JsonObject d : sideItems) {
      if (! d.has("tags")) continue;
      String tagsString = d.get("tags").getAsString();
      // Items whose tags are blank or contain only spaces are skipped.
      if (tagsString == null || tagsString.trim().length() == 0) continue;
      String tags[] = splitTags(tagsString);
      if (tags.length == 0) continue;
      String displayName = null;
      if (d.has("name")) {
        displayName = d.get("name").getAsString();
      }
      // A missing name becomes an empty display name.
      if (displayName == null) {
        displayName = "";
      }
      JsonObject e = null;
      if (d.has("diagramElementType")) {
        e = idx.get(d.get("diagramElementType").getAsString());
      }
      // Items whose diagramElementType names an indexed element become MDSL-DE entries, kept only
      // if that element has a defaultSize that parses. All other items need a "data" field and
      // become MDSL-I entries.
      if (e != null) {
        // de
        if (! e.has("defaultSize")) continue;
        Dimension size = parseSize(e.get("defaultSize").getAsString());
        if (size == null) continue;
        JsonObject o2 = new JsonObject();
        o2.addProperty("kind", "MDSL-DE");
        o2.addProperty("diagramType",library.getDiagramType());
        o2.addProperty("diagramElementJson", new Gson().toJson(e));
        o2.addProperty("itemJson", new Gson().toJson(d));
        o2.addProperty("namespace", namespace);
        String specificationDirectoryName = library.getSpecificationDirectoryName();
        if (specificationDirectoryName != null) {
          o2.addProperty("specificationDirectoryName", specificationDirectoryName);
        }
        
        // An item is a stencil when any renderInfos entry in the element's zone has shape
        // "Stencil"; the loop stops at the first match, and e is reused while walking down.
        boolean isStencil = false;
        if (e.has("zone")) {
          e = e.get("zone").getAsJsonObject();
          if (e.has("renderInfos")) {
            JsonArray b1 = e.getAsJsonArray("renderInfos");
            for (int i = 0; !isStencil && i < b1.size(); i++) {
              e = b1.get(i).getAsJsonObject();
              if (e.has("shape")) {
                String shape = e.get("shape").getAsString();
                isStencil = "Stencil".equals(shape);
              }
            }
          }
        }
        
        PaletteItem paletteItem = new PaletteItem(displayName, tags, new Gson().toJson(o2), isStencil);
        items.add(paletteItem);
      } else {
        // item
        if (! d.has("data")) continue;
        JsonObject o2 = new JsonObject();
        o2.addProperty("kind", "MDSL-I");
        o2.addProperty("diagramType",library.getDiagramType());
        o2.addProperty("itemJson", new Gson().toJson(d));
        PaletteItem paletteItem = new PaletteItem(displayName, tags, new Gson().toJson(o2), false);
        items.add(paletteItem);
      }
    }
    PaletteItem[] elements = items.toArray(new PaletteItem[items.size()]);
    boolean isEnabled = jLibrary.has("stencil");
    return new DiagramDescriptor(elements, namespace, isEnabled);
  }
  
  /**
   * Expects two numbers separated by a single space and rounds each, e.g. "120.4 59.5" gives
   * 120×60. Inputs such as "120  60", which splits into three parts, or "a b", which fails to
   * parse, give null.
   */
  private static Dimension parseSize(String s) {
    try {
      if (s != null && s.length() > 0) {
        String parts[] = s.split(" ");
        if (parts != null && parts.length == 2) {
          double w = Double.parseDouble(parts[0]);
          double h = Double.parseDouble(parts[1]);
          return new Dimension((int) Math.round(w), (int) Math.round(h));
        }
      }
    } catch (NumberFormatException e) {
    }
    return null;
  }

  /**
   * Each entry without a libraryId becomes an "ML" item whose tags are the words of its title. The
   * descriptor has no namespace and is never enabled, so mxlibrary files never add type/id pairs.
   */
  private static DiagramDescriptor parseMxLibrary(JsonArray jLibrary, DiagramLibrary library) {
    ArrayList<PaletteItem> items = new ArrayList<PaletteItem>();
    for (int i = 0; i < jLibrary.size(); i++) {
      JsonObject d = jLibrary.get(i).getAsJsonObject();
      if (! d.has("libraryId")) {
        String displayName = null;
        if (d.has("title")) {
          displayName = d.get("title").getAsString();
        }
        if (displayName == null) {
          displayName = "";
        }
        String tags[] = splitTags(displayName);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "ML");
        o.addProperty("diagramType",library.getDiagramType());
        o.addProperty("imgJson", new Gson().toJson(d));
        PaletteItem paletteItem = new PaletteItem(displayName, tags, new Gson().toJson(o), false);
        items.add(paletteItem);
      }
    }
    PaletteItem[] elements = items.toArray(new PaletteItem[items.size()]);
    return new DiagramDescriptor(elements, null, false);
  }
  
  /**
   * Splits on single spaces and drops empty tokens, e.g. " a  b " yields ["a", "b"]; a blank
   * string yields an empty array.
   */
  public static String[] splitTags(String tagsAsString) {
    ArrayList<String> result = new ArrayList<String>(); 
    String[] tokens = tagsAsString.split(" ");
    for (String token : tokens) {
      token = token.trim();
      if (token.length() != 0) {
        result.add(token);
      }
    }
    String[] tags = result.toArray(new String[result.size()]);
    return tags;
  }

}

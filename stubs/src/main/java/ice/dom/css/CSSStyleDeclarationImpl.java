// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.dom.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/** A plain list of property/value pairs; priorities and CSS text are not kept. */
public class CSSStyleDeclarationImpl implements CSSStyleDeclaration {
  private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

  public CSSStyleDeclarationImpl(Object dom, Object rule, Object parent) {}

  public void setProperty(String name, String value, String priority) { values.put(name, value); }
  public String getPropertyValue(String name) { return values.get(name); }
  public String removeProperty(String name) { return values.remove(name); }
  public int getLength() { return values.size(); }
  public String item(int index) {
    return index >= 0 && index < values.size() ? new ArrayList<>(values.keySet()).get(index) : "";
  }
  public String getPropertyPriority(String name) { return ""; }
  public CSSValue getPropertyCSSValue(String name) { return null; }
  public String getCssText() { return ""; }
  public void setCssText(String text) {}
  public CSSRule getParentRule() { return null; }
}

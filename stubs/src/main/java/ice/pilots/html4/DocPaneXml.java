// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * A toolkit's document pane. bind makes it the layout's DocPane and keeps the pilot as the pane
 * component's client property (key ThePilot.class).
 */
public abstract class DocPaneXml implements DocPane {
  /** 0 default, 1 always scroll, 2 never scroll. */
  public abstract void init(int scrollingType);

  public void bind(ThePilot pilot, CSSLayout layout) {
    layout.docPane = this;
    if (getPaneComponent() instanceof JComponent) ((JComponent) getPaneComponent()).putClientProperty(ThePilot.class, pilot);
  }

  public abstract Component getPaneComponent();

  /** Shows the markup; baseUrl resolves its relative links and images. */
  public abstract void showContent(String markup, String baseUrl);
}

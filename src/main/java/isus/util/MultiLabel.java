package isus.util;

import javax.swing.JTextArea;

/**
 * Read-only, transparent text block that breaks its text into lines of at most maxChars
 * characters, at spaces where it can. Line breaks already in the text are kept. A maxChars of 0
 * or less leaves the lines as they are.
 */
public class MultiLabel extends JTextArea
{
    private int m_maxChars;
    private String m_text = "";

    public MultiLabel()
    {
        this("", 0);
    }

    public MultiLabel(String text, int maxChars)
    {
        setEditable(false);
        setOpaque(false);
        setFocusable(false);
        m_maxChars = maxChars;
        setText(text, false);
    }

    /** Changes the line length and breaks the current text again. */
    public void setMaxChars(int maxChars)
    {
        m_maxChars = maxChars;
        super.setText(wrap(m_text));
    }

    /**
     * Shows text. With bAppend false (what every caller passes) the text replaces the old one;
     * with true it is added on a new line below it.
     */
    public void setText(String text, boolean bAppend)
    {
        if (text == null)
            text = "";
        m_text = (bAppend && m_text.length() > 0) ? m_text + "\n" + text : text;
        super.setText(wrap(m_text));
    }

    private String wrap(String text)
    {
        if (m_maxChars <= 0)
            return text;
        StringBuffer out = new StringBuffer();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++)
        {
            if (p > 0)
                out.append('\n');
            int lineLen = 0;
            String[] words = paragraphs[p].trim().split(" +");
            for (int w = 0; w < words.length; w++)
            {
                // A word that does not fit starts a new line; a word longer than a whole line
                // stays in one piece.
                if (lineLen > 0 && lineLen + 1 + words[w].length() > m_maxChars)
                {
                    out.append('\n');
                    lineLen = 0;
                }
                else if (lineLen > 0)
                {
                    out.append(' ');
                    lineLen++;
                }
                out.append(words[w]);
                lineLen += words[w].length();
            }
        }
        return out.toString();
    }
}

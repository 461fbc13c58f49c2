/*
 * Collects links and headings from parsed HTML into the owner's history. An A start tag records
 * its href, and the next text run becomes the link title, which is added with that URL and then
 * both are cleared. An H3 start tag makes the next text run a heading. Any text run resets the
 * state, so only the first text after such a tag counts. Closing a DL clears the history.
 */
package melmerix;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

final class HtmlLinkParser extends HTMLEditorKit.ParserCallback {

    private HTML.Tag currentTag;
    /**
     * 2 means link text is expected next, 3 means heading text is expected next, and 0 means no
     * text is expected.
     */
    private short state;
    private String headingText;
    private String linkTitle;
    private String linkUrl;
    private HtmlLoader owner;

    public HtmlLinkParser(HtmlLoader owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void handleText(char[] chars, int pos) {
        switch (state) {
            case 2:
                // The whole chars array becomes the text; the pos argument is not used.
                this.linkTitle = new String(chars);
                this.owner.history.add(this.linkTitle, this.linkUrl);
                this.linkTitle = (this.linkUrl = null);
                break;

            case 3:
                this.headingText = new String(chars);
                this.owner.history.addHeading(this.headingText);
                break;
        }
        this.state = 0;
    }

    @Override
    public final void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        this.currentTag = tag;
        if (tag == HTML.Tag.A) {
            this.linkUrl = (String) attributes.getAttribute(HTML.Attribute.HREF);
            this.state = 2;
        } else if (tag == HTML.Tag.H3) {
            this.state = 3;
        }
    }

    @Override
    public final void handleEndTag(HTML.Tag tag, int pos) {
        if (tag == HTML.Tag.DL) {
            this.owner.history.clear();
            this.headingText = null;
        }
    }

}

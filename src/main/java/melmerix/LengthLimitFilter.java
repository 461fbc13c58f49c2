/*
 * Document filter that refuses any insert or replace that would make the text longer than
 * maxLength, which is 512 characters. It beeps instead of changing the text.
 */
package melmerix;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public final class LengthLimitFilter extends DocumentFilter
{
  private int maxLength = 512;

  public LengthLimitFilter(int length)
  {
  }

  public final void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
  {
    if (fb.getDocument().getLength() + string.length() <= this.maxLength)
    {
      super.insertString(fb, offset, string, attr); return;
    }
    Toolkit.getDefaultToolkit().beep();
  }

  public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
    throws BadLocationException
  {
    // A replace first removes length characters, so only the net growth counts. For example, a
    // 500-character document accepts 20 characters replacing 10, since the result is 510.
    if (fb.getDocument().getLength() + text.length() - length <= this.maxLength)
    {
      super.replace(fb, offset, length, text, attrs); return;
    }
    Toolkit.getDefaultToolkit().beep();
  }
}

/*
 * Displays text wrapped to the widget width, one line per font height. wrapText splits the text
 * into lines and sets the height to line count times font height through Widget.setHeight, because
 * this class's own setHeight ignores callers. It runs when the constructor receives text and
 * whenever setWidth changes the width. The setWidth(100) in initDefaults runs while text and font
 * are still unset, so it wraps nothing. paint draws only the lines that fall inside the clip area.
 */
import java.util.Vector;

public final class TextWidget extends Widget {

	Font font;
	
	int flags;

	private String text;
	private String[] lines;
	
	public TextWidget() {
		initDefaults();
	}
		
	public TextWidget(String text) {
		initDefaults();
		if (this.text != text) {
			this.text = text;
			wrapText();
		}
	}
	
	private void initDefaults() {
		setWidth(100); // default width
		font = UiDefaults.getFont();
		flags = UiDefaults.getTextFlags();					
	}

	protected final void paint(DrawContext g) 
	{
		if ((font != null) && (lines != null)) {

			int drawX = x, drawY = y;
			
			// Bit 1 of flags centres and bit 8 right-aligns, moving the x passed to drawString to
			// match.
			if (( flags & 1 ) != 0) {
				// centred
				drawX += getWidth() >> 1;
			} else if (( flags & 8 ) != 0) {
				// right-aligned
				drawX += getWidth();
			}

			// Calculate the range of lines to draw.
			int startLine = 0;
			
			// Skips whole lines above the clip top; e.g. font height 10 and a clip starting 25
			// below y gives startLine 2 and drawY += 20.
			int clipArea = g.getClipY() - y; // Offset by widget's Y position.
			if (clipArea > 0) {
				startLine = clipArea / font.getHeight();
				drawY += font.getHeight() * startLine;
			}
			
			// Draw any remaining lines up to the cropping point.
			final int endLine = startLine + 2 + g.getClipHeight() / font.getHeight();		
	
			for (int lineCount = lines.length, i = startLine; i < Math.min(endLine, lineCount) ; i++) {
				font.drawString(g.getGraphics(), lines[i], drawX, drawY, flags);
				drawY += font.getHeight();
			}		
		}		
	}
	
	public final void handle(GameEvent event) {
	}
	
	final void wrapText() {
		if ((text != null) && (font != null)) {
			
			final int width = getWidth();
			
			String currentString = text;

			char[] breakChars = { '.', '/' };
			final int maxWidth = width - font.getMargin();
			int eol = 0;
			int lengthString = 0;
			final int lenString = currentString.length();
			final Vector stringLineBreak = new Vector();
			
			// PLEASE NOTE: EOL is short for END OF LINE.
			
			if (currentString.length() == 0)
				stringLineBreak.addElement(currentString);
			
			// Each pass wraps one segment ending at the next two-character sequence backslash then
			// n, or at the end of the text.
			while (lengthString < lenString) {
				// lines are separated by the two characters '\' and 'n'
				if ((lengthString = currentString.indexOf("\\n", eol)) == -1)
					lengthString = lenString;
				
				boolean fullText = false;
				
				while (!fullText) {
					int posChar = eol;
					int lengthChar = 0;
					int posSpace = -1;
					
					// Stops one character past the first character that overflows maxWidth;
					// posSpace records the position just after the last space seen.
					while (lengthChar <= maxWidth && posChar < lengthString) {
						char tempChar = currentString.charAt(posChar);
						
						lengthChar += font.charWidth(tempChar);
						posChar++;
						
						if (tempChar == ' ')
							posSpace = posChar;						
					}
						
					if (posChar == lengthString && lengthChar <= maxWidth) {
						fullText = true;
					} else if (posSpace != -1) {
						// Breaking line at the last space
						posChar = posSpace - 1;
					} else {
						// No space: break after the last '.' or '/' that fits; a line takes at least one character
						posChar = Math.max(posChar - 1, eol + 1);
						// Searches back from the overflow point for '.' or '/' and ends the line
						// just after it; with none found, the line keeps all but the overflowing
						// character, and never fewer than one character.
						boolean foundChar = false;
						for (int i = posChar - 1; i > eol && !foundChar; i--) {
							char tempChar = currentString.charAt(i);
							int charNum = breakChars.length;							
							while (--charNum >= 0 && !foundChar)
								if (tempChar == breakChars[charNum]) {
									posChar = i + 1;
									foundChar = true;
								}
						}
					}

					// Add line break...
					stringLineBreak.addElement(currentString.substring(eol, posChar));								
						
					// After a full segment the two separator characters are skipped, and after a
					// space break the space is skipped, so neither starts the next line.
					if (fullText && posChar < lenString)
						posChar += 2;
					else if (posSpace != -1)
						posChar++;
									
					eol = posChar;
				}
			}
			
			String[] result = new String[stringLineBreak.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = (String) stringLineBreak.elementAt(i);
			
			lines = result;
			super.setHeight(font.getHeight() * lines.length);
		} 		
	}

	public final void setWidth(int width) {
		if( width != getWidth() ) {
			super.setWidth( width );
			wrapText();
		}
	}
	
	public final void setHeight( int height ) {
		// Ignore changes...
	}	
	
}

/*
 * Renders an annotated PNG: a source image is scaled onto a transparent ARGB canvas of the
 * requested size, then drawing commands are parsed one by one and painted over it. Shapes are
 * drawn as red outlines. Text boxes and text areas go through createTextBoxOrTextArea, which fills
 * a translucent white box and wraps the text with wrapAndDisplayText. Arrows also get a filled
 * head from createArrow. Paint, stroke and composite are reset before each command, so one
 * command's colour or opacity never carries into the next.
 */
package gallenex.zdek.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ZImage {

	/**
	 * Each element of drawingCommands is cast to String, so a non-String element throws
	 * ClassCastException; a command with too few fields or a non-numeric coordinate aborts the
	 * whole render. The same fImage that was passed in is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static File createDrawingImage(String imagePath, int width, int height, Vector<Object> drawingCommands, File fImage) throws Exception {		
		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		BufferedImage image = ImageIO.read(new File(imagePath));

		Graphics2D g2d = canvas.createGraphics();

		// Draws the whole source image stretched into width by height, whatever its own size.
		g2d.drawImage(image, 0, 0, width, height, 0, 0, image.getWidth(), image.getHeight(), null);

		for(String drawingCmd : (Vector<String>) (Vector) drawingCommands){
			String[] stripedDrawingCommand = drawingCmd.split("\\|\\|"); //Split the command on "||": [1] shape, [2]-[5] X, Y, XX, YY, [6]-[7] offset
			String cmd = stripedDrawingCommand[1];
			int dx1, dy1, dx2, dy2;
			dx1 = Integer.parseInt(stripedDrawingCommand[2]);
			dy1 = Integer.parseInt(stripedDrawingCommand[3]);
			dx2 = Integer.parseInt(stripedDrawingCommand[4]);
			dy2 = Integer.parseInt(stripedDrawingCommand[5]);
			// Fields 6 and 7 shift every shape except text: a rectangle with dx1=10, dy1=20,
			// dx2=50, dy2=80 and offset 5,5 is drawn at (15,25) with size 40 by 60.
			int x = Integer.parseInt(stripedDrawingCommand[6]);
			int y = Integer.parseInt(stripedDrawingCommand[7]);
			int w = dx2 - dx1;
			int h = dy2 - dy1;

			// Paint, stroke and composite are reset for each command because a text box before it
			// leaves the colour set to black and the opacity at 70%.
			g2d.setPaint(Color.red);
			g2d.setStroke(new BasicStroke(1));
			g2d.setComposite(AlphaComposite.SrcOver);

			// A command name not listed below matches no case and draws nothing.
			switch(cmd){
			case "RECTANGLE" :{
				g2d.draw(new Rectangle2D.Double(x + dx1, y + dy1, w, h));
				break;
			}
			case "CIRCLE" :{					
				g2d.draw(new Ellipse2D.Double(x + dx1, y + dy1, w, h));
				break;
			}
			case "ARROW" :{					
				g2d.draw(new Line2D.Double(x + dx1, y + dy1, x + w + dx1, y + h + dy1));
				createArrow(g2d, x + dx1, y + dy1, x + w + dx1, y + h + dy1);
				break;
			}
			case "LINE" :{					
				g2d.draw(new Line2D.Double(x + dx1, y + dy1, x + w + dx1, y + h + dy1));
				break;
			}
			case "TEXTBOX" :{
				// Text uses dx1 and dy1 directly, without the x and y offset the other shapes add;
				// TEXTBOX and TEXTAREA render identically.
				createTextBoxOrTextArea(g2d, stripedDrawingCommand, dx1, dy1, w, h);
				break;
			}
			case "TEXTAREA" :{
				createTextBoxOrTextArea(g2d, stripedDrawingCommand, dx1, dy1, w, h);
				break;
			}
			// Draws the rectangle outline plus both of its diagonals.
			case "CROSSSEDRECTANGLE" :{					
				Rectangle2D.Double rectangle = new Rectangle2D.Double(x + dx1, y + dy1, w, h);
				g2d.draw(rectangle);
				g2d.draw(new Line2D.Double(x + dx1, y + dy1, x + w + dx1, y + h + dy1));
				g2d.draw(new Line2D.Double(x + w + dx1, y + dy1, x + dx1, y + h + dy1));
				break;
			}
			}

		}

		ImageIO.write(canvas, "png", fImage);

		return fImage;
	}
	
	/**
	 * The text is taken from field 9, so text commands need at least ten "||"-separated fields.
	 */
	private static void createTextBoxOrTextArea(Graphics2D g2d, String[] formatedCommand, int x, int y, int width, int height){
		String textBoxText = formatedCommand[9];
		AffineTransform originalTransform = g2d.getTransform();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
		g2d.setPaint(Color.white);
		g2d.fill(new Rectangle2D.Double(x, y, width, height));
		g2d.setColor(Color.black);
		g2d.draw(new Rectangle2D.Double(x,y, width, height));
		int lineHeight = 15;
		wrapAndDisplayText(g2d, textBoxText, x, y, width, height, lineHeight);
		g2d.setTransform(originalTransform);
	}
	
	/**
	 * Splits the text on spaces, turning each newline into a standalone marker word, and fills
	 * lines greedily: a word that would push the line past width flushes the current line and
	 * starts the next one. Baselines begin one lineHeight below y, so with height 40 and
	 * lineHeight 15 only the lines at 15 and 30 fit.
	 */
	private static void wrapAndDisplayText(Graphics2D g2d, String text, int x, int y, int width, int height, int lineHeight){
		Font font = new Font("Serif", Font.PLAIN, 13);
		g2d.setColor(Color.black);
		g2d.setFont(font);

		String[] words = text.replaceAll("\n", " ||br|| ").split(" ");

		String line = "";
		String temp;

		boolean hasNewLine;

		int currentHeight = lineHeight;

		for(int i = 0; i < words.length; ++i){
			hasNewLine = false;
			if(words[i].equals("||br||")){				
				hasNewLine = true;
			}			
			temp = "";
			if(!hasNewLine)temp = line + words[i] + " ";

			// The i > 0 guard keeps an over-wide first word from flushing an empty line; such a
			// word is still drawn and overflows the box.
			if((g2d.getFontMetrics(font).stringWidth(temp) > width && i > 0) || hasNewLine){
				// Once the next baseline would fall below the box, the remaining words are
				// dropped.
				if(currentHeight > height) break;

				g2d.drawString(line, x, y + currentHeight);
				currentHeight+=lineHeight;

				if(hasNewLine){
					line = "";
				}else{
					line = words[i] + " ";
				}
			}else{
				line = temp;
			}		
		}

		// The last partial line is drawn only if its baseline still fits.
		if(currentHeight <= height){
			g2d.drawString(line, x, y + currentHeight);			
		}
	}

	/**
	 * Fills a red triangular head whose tip is (x1, y1), the line's start. theta points from the
	 * end back toward the start, and the two base corners are placed back along the line at size /
	 * cos(angle), so the head's length along the line is size.
	 */
	private static void createArrow(Graphics2D g2d, int x1, int y1, int x2, int y2) {
		double angle = 0.4487989505128276; // half opening angle of the arrow head, in radians

		int size = 12; // length of the arrow head

		double phi = Math.abs(size / Math.cos(angle));
		double theta = Math.atan2(y2 - y1, x2 - x1) + Math.PI;

		double rho = theta + angle;
		double xa = x1 - Math.cos(rho)*phi;
		double ya = y1 - Math.sin(rho)*phi;
		rho = theta - angle;
		double xb = x1 - Math.cos(rho)*phi;
		double yb = y1 - Math.sin(rho)*phi;

		double[] xc = new double[3];
		double[] yc = new double[3];
		xc[0] = x1; yc[0] = y1;
		xc[1] = xa; yc[1] = ya;
		xc[2] = xb; yc[2] = yb;

		AffineTransform originalTransform = g2d.getTransform();

		GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xc.length);
		polyline.moveTo (xc[0], yc[0]);
		for (int index = 1; index < xc.length; index++) {
			polyline.lineTo(xc[index], yc[index]);
		}
		polyline.closePath();

		g2d.setPaint(Color.red);
		g2d.fill(polyline);
		g2d.setTransform(originalTransform);
	}
}

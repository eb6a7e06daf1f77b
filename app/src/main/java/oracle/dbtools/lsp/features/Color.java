package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/**
 * An RGBA color, each part from 0 to 1: green marks a connected CONNECT line, red one not connected.
 */
public class Color implements Jsonable {
	
	public static final Color connected = new Color(0, 1, 0);
	public static final Color disconnected = new Color(1, 0, 0);
	
	double red;
	double green;
	double blue;
	
	Color(double red, double green, double blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	@Override
	public String toJson() {
		return "{ \"red\": " + red + ", \"green\": " + green + ", \"blue\": " + blue + ", \"alpha\": 1 }";
	}

}

package com.ralvavo.mmt;

public enum Position {
	// Currently, the menu can be on any 4 sides.
	LEFT, TOP, RIGHT, BOTTOM;
}

package midevia.area;

// SKELETON
public class PduiRGPage {
}

package cyvafen;

/**
 * Ein Arbeitspaket, das das Backend ausführen lässt: es bekommt ein Argument und liefert ein
 * Ergebnis als Text.
 */
public abstract class PduiWorkPacket implements Runnable {
	private Object argument;
	private String result;

	public Object getArgument() {
		return argument;
	}

	public void setArgument(Object argument) {
		this.argument = argument;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}

/*
 * Holds one spinner entry: the shown text, a string value, and optional item id and inc numbers
 * that stay 0 when the chosen constructor leaves them out.
 */
package ncom.analytics.model;

public class SpinnerData {
	private int itemId = 0;
    private String spinnerText;
    private String value;
    private int inc = 0;

    public SpinnerData(int id, String spinnerText, String value) {
    	this.itemId = id;
        this.spinnerText = spinnerText;
        this.value = value;
    }

    public SpinnerData(String spinnerText, String value) {
        this.spinnerText = spinnerText;
        this.value = value;
    }

    public SpinnerData(String spinnerText, String value, int inc) {
        this.spinnerText = spinnerText;
        this.value = value;
        this.inc = inc;
    }

    public String getSpinnerText() {
        return spinnerText;
    }

    public int getItemId() {
        return itemId;
    }

    public String getValue () {
        return value;
    }

    public int getInc () {
        return inc;
    }

    /**
     * Adapters that render items with toString, such as ArrayAdapter, show spinnerText.
     */
    @Override
    public String toString() {
        return spinnerText;
    }
}

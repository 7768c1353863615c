/*
 * Travel modes, each carrying the label its toString returns.
 */
package talveno.adventure;

public enum MobilityType{
	WALKING("Walking"),MOUNTAIN_BIKE("Mountain Bike"),CAR("Car");

	private String text;

	MobilityType(String text){
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}

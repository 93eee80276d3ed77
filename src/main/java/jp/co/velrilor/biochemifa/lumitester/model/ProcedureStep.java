package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;

/**
 * A ProcedureStep has an Item, a volume and a duration.
 */
public class ProcedureStep implements Serializable, Cloneable {

	/** Item of the step. */
	private Item item;

	/** Volume of the step. */
	private int volume;

	/** Duration of the step. */
	private int duration;

	/**
	 * Deep copy of the step.
	 * @return ProcedureStep instance.
	 */
	public ProcedureStep copyStep() {
		// The step is built field by field rather than with super.clone(), so the Item is copied
		// and not shared.
		ProcedureStep step = new ProcedureStep();
		try {
			if (item != null) {
				step.item = item.copy();
			}
			step.volume = volume;
			step.duration = duration;
		}
		catch(Exception e) {
			// On failure the copy is still returned, possibly without its item.
			e.printStackTrace();
		}

		return step;
	}

	/**
	 * Getter of item.
	 * @return item
	 */
	public Item getItem(){
		return item;
	}

	/**
	 * Setter of volume.
	 * @param volume
	 */
	public void setVolume(int volume) {this.volume = volume; }

	/**
	 * Setter of item.
	 * @param item
	 */
	public void setItem(Item item) {this.item= item; }

	/**
	 * Getter of volume.
	 * @return volume
	 */
	public int getVolume(){
		return volume;
	}

	/**
	 * Setter of duration.
	 * @param duration
	 */
	public void setDuration(int duration) {this.duration = duration; }

	/**
	 * Getter of duration.
	 * @return duration
	 */
	public int getDuration() { return duration; }

	@Override
	public Object clone() {
		return copyStep();
	}
}

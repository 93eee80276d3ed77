package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A Procedure holds a list of steps and its settings.
 */
public class Procedure implements Serializable, Cloneable {

	/** Version, 1 by default. */
	private byte version = 1;

	/** Title of the Procedure. */
	private String title;

	/** Steps of the Procedure. */
	private ArrayList<ProcedureStep> steps = new ArrayList<>();

	/** Condition of the Procedure. */
	private Reminder condition;

	/** Number of the Procedure. */
	private int number;

	/** Time limit of the Procedure. */
	private int timeLimit;

	/** Index list. */
	private ArrayList<Integer> indexes = new ArrayList<>();

	/** Date and time to start the Procedure. */
	private Date startedAt;

	/** Flag of the Procedure. */
	private byte flag;

	/** Memorandum for the Procedure */
	private String note;

	/** Level of the Procedure */
	private int level;

	/** Mode of the Procedure */
	private byte mode;

	/** Count of this Procedure */
	private int count;

	/**
	 * Deep copy of the Procedure.
	 * @return Procedure instance.
	 */
	public Procedure copyProcedure() throws CloneNotSupportedException {
		// Each field is copied into a new instance instead of using super.clone(), so the
		// condition, steps, start date and index list are not shared with the original.
		Procedure procedure = new Procedure();
		try {
			if (condition != null) {
				// Reminder provides its own copy(). A null condition stays null in the copy.
				procedure.condition = condition.copy();
			}
			procedure.title = title;
			procedure.version = version;
			// The copy always gets a non-null steps list, even when this procedure's list is null.
			procedure.steps = new ArrayList<>();

			if (steps != null) {
				for (int i = 0; i < steps.size(); i++) {
					// Each step is deep-copied through copyStep, so editing a copied step leaves
					// the original untouched.
					procedure.steps.add(steps.get(i).copyStep());
				}
			}

			procedure.number = number;
			procedure.count = count;

			procedure.timeLimit = timeLimit;
			if (startedAt != null) {
				// Date is mutable, so it is cloned rather than shared.
				procedure.startedAt = (Date)startedAt.clone();
			}
			procedure.flag = flag;
			procedure.note = note;

			// Integer values are immutable, so copying the elements into a new list is enough to
			// separate the two lists.
			procedure.indexes = new ArrayList<>();
			if (indexes != null){
				for (int i = 0; i < indexes.size(); i++){
					procedure.indexes.add(indexes.get(i));
				}
			}
			procedure.level = level;
			procedure.mode = mode;
		}
		catch(Exception e) {
			// A failure is only printed, and the partly filled copy is still returned; fields
			// after the failing one keep their defaults.
			e.printStackTrace();
		}

		return procedure;
	}

	/**
	 * Getter of number.
	 * @return number
	 */
	public int getNumber(){
		return number;
	}

	/**
	 * Setter of version.
	 * @param version
	 */
	public void setVersion(byte version) { this.version = version;}

	/**
	 * Setter of number.
	 * @param number
	 */
	public void setNumber(int number) { this.number = number; }

	/**
	 * Setter of title.
	 * @param title
	 */
	public void setTitle(String title){
		this.title = title;
	}

	/**
	 * Setter of ArrayList of ProcedureSteps.
	 * @param steps
	 */
	public void setSteps(ArrayList<ProcedureStep> steps) {this.steps = steps; }

	/**
	 * Setter of startedAt.
	 * @param startedAt
	 */
	public void setStartedAt(Date startedAt) {this.startedAt = startedAt; }

	/**
	 * Setter of condition.
	 * @param condition
	 */
	public void setCondition(Reminder condition) { this.condition = condition; }

	/**
	 * Getter of condition.
	 * @return condition
	 */
	public Reminder getCondition() { return this.condition; }

	/**
	 * Setter of flag.
	 * @param flag
	 */
	public void setFlag(byte flag) { this.flag = flag;}

	/**
	 * Setter of index list.
	 * @param indexes
	 */
	public void setIndexes(ArrayList<Integer> indexes) {this.indexes = indexes; }

	/**
	 * Setter of note.
	 * @param note
	 */
	public void setNote(String note) { this.note = note; }

	/**
	 * Setter of count.
	 * @param count
	 */
	public void setCount(int count) { this.count = count; }

	/**
	 * Getter of count.
	 * @return count
	 */
	public int getCount() { return count;}

	/**
	 * Setter of mode.
	 * @param mode
	 */
	public void setMode(byte mode) { this.mode = mode;}

	/**
	 * Setter of timeLimit.
	 * @param timeLimit
	 */
	public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }

	/**
	 * Getter of title.
	 * @return title
	 */
	public String getTitle(){
		return title;
	}

	/**
	 * Setter of level.
	 * @param level
	 */
	public void setLevel(int level) { this.level = level;}

	/**
	 * Getter of version.
	 * @return version
	 */
	public byte getVersion() {return version;}

	/**
	 * Getter of ArrayList of ProcedureSteps.
	 * @return steps
	 */
	public ArrayList<ProcedureStep> getSteps() { return steps; }

	/**
	 * Getter of timeLimit.
	 * @return timeLimit
	 */
	public int getTimeLimit() { return timeLimit; }

	/**
	 * Getter of startedAt.
	 * @return startedAt
	 */
	public Date getStartedAt() { return startedAt; }

	/**
	 * Getter of flag.
	 * @return flag
	 */
	public byte getFlag() { return flag; }

	/**
	 * Getter of note.
	 * @return note
	 */
	public String getNote() { return note; }

	/**
	 * Getter of indexes.
	 * @return index list
	 */
	public ArrayList<Integer> getIndexes() { return indexes; }

	/**
	 * Getter of level.
	 * @return level
	 */
	public int getLevel() { return level; }

	/**
	 * Getter of mode.
	 * @return mode
	 */
	public byte getMode() { return mode; }

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyProcedure();
	}
}

/**
 * An action the scene asks the canvas to carry out. Actions chain through next.
 */
public final class Action
{
	/** 17 song over (score screen), 72 the same for multiplayer, 68 leave the song */
	public final int opcode;
	/**
	 * The action carried out after this one; null ends the chain.
	 */
	public Action next = null;

	public Action(int opcode) {
		this.opcode = opcode;
	}
}

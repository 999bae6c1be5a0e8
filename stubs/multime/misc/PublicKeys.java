/*
 * Stand-in for the multi-MIDlet runtime's key hooks (not served by any registry): a canvas that
 * sends its keys through MultiME.globalKeyX gets them back through these methods.
 */
package multime.misc;

public interface PublicKeys {

	void __keyPressed(int key);

	void __keyRepeated(int key);

	void __keyReleased(int key);
}

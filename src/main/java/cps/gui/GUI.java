package cps.gui;

/**
 * GUI helpers shared by the cps programs.
 */
public class GUI
{
	/**
	 * Told how far a long job has got, as a fraction from 0 to 1.
	 */
	public interface ProgressUpdater
	{
		void setProgress( double fraction );
	}
}

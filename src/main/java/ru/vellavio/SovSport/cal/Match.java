/*
 * One match row read from the feed; every child element is optional, so any field may be null when
 * its element is missing.
 */
package ru.vellavio.SovSport.cal;

import org.simpleframework.xml.Element;

@Element(name="match")
public class Match {
	@Element(name="time", required=false)
	public String time;

	@Element(name="team_left", required=false)
	public String teamLeft;

	@Element(name="score", required=false)
	public String score;

	@Element(name="oneline", required=false)
	public String oneLine;

	@Element(name="team_right", required=false)
	public String teamRight;
}

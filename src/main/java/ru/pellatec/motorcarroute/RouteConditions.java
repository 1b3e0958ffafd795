package ru.pellatec.motorcarroute;

/**
 * What a route search is asked for: start, finish and the kind of transport. One instance is
 * owned by RouteManager and edited in place.
 */
public class RouteConditions {

	public enum TransportType {
		MOTORCAR, PUBLIC
	}

	private EndPoint start;
	private EndPoint finish;
	private TransportType transportType = TransportType.MOTORCAR;

	public RouteConditions() {
		reset();
	}

	public RouteConditions(EndPoint start, EndPoint finish) {
		this.start = start;
		this.finish = finish;
	}

	public EndPoint getStart() {
		return start;
	}

	public EndPoint getFinish() {
		return finish;
	}

	public void setStartAndFinish(EndPoint start, EndPoint finish) {
		this.start = start;
		this.finish = finish;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public void setTransportType(TransportType transportType) {
		this.transportType = transportType;
	}

	/**
	 * Both ends become unspecified; the transport type stays.
	 */
	public void reset() {
		start = new EndPoint(EndPoint.SpecifyMethod.NOT_SPECIFIED, null, null, 0, false, false, null);
		finish = new EndPoint(EndPoint.SpecifyMethod.NOT_SPECIFIED, null, null, 0, false, false, null);
	}
}

/*
 * Holds a maker, name and purchase id in public fields set by the constructor.
 */
package com.obtevia.enigma;

public class PurchaseList {

	public PurchaseList( String Maker, String Name, String PurchaseId) {
		this.Maker = Maker;
		this.Name = Name;
		this.PurchaseId = PurchaseId;
	}
	public String Maker;
	public String Name;
	public String PurchaseId;
	
}

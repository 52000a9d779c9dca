// Stand-in for the platform's vehicle template: a vehicle chosen by its description when only the VIN is read.
package com.melbevan.otx.services.vehicle.template;

public class VehicleTemplate {
}

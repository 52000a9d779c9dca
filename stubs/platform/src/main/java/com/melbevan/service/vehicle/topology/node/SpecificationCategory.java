// Stand-in for the platform's diagnostic specification categories of a node.
package com.melbevan.service.vehicle.topology.node;

public enum SpecificationCategory {
    GGDS, GDS, VW_GGDS, VW_GGDS_2, JMC_GGDS, JMC_GGDS_2, JMC_GGDS_3, JMC_GGDS_4
}

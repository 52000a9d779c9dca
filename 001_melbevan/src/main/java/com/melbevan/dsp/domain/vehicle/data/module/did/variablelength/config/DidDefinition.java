/*
 * Describes one DID from the JSON config as a set of payload variants, each with an optional bit
 * condition and its signals. Parameters carry an ordered list of conditions that also test bits.
 * Variant.matches picks out the variants that apply to a raw payload, and
 * Parameter.getMatchingCondition picks one condition for a signal's parameter. Both bit tests use
 * the same rule: bit n is at byte n / 8, with bit 0 as the least significant bit of that byte.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config;

import java.util.List;
import java.util.Map;

public class DidDefinition {
    private String did;
    private String didType;
    private List<Variant> variants;
    
    public String getDidType() {
        return didType;
    }
    public void setDidType(String didType) {
        this.didType = didType;
    }
    public String getDid() {
        return did;
    }
    public List<Variant> getVariants() {
        return variants;
    }
    public void setDid(String did) {
        this.did = did;
    }
    public void setVariants(List<Variant> variants) {
        this.variants = variants;
    }

    public static class Variant {

        private String name;
        private int payloadBytes;
        private Condition condition;
        private List<Signal> signals;

        /**
         * data must hold at least condition.bit / 8 + 1 bytes, or the array access throws
         * ArrayIndexOutOfBoundsException.
         */
        public boolean matches(byte[] data) {
            if (condition == null) {
                // no match test, always applicable
                return true;
            }
            // Example: bit 10 gives byte 1 and bit 2, mask 0x04. If data[1] is 0x06, the bit reads
            // true, so the variant matches when condition.value is true.
            int byteIndex = condition.bit / 8;
            int bitIndex = condition.bit % 8;
            boolean value = (data[byteIndex] & (1 << bitIndex)) != 0;
            return value == condition.value;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setPayloadBytes(int payloadBytes) {
            this.payloadBytes = payloadBytes;
        }
        public Condition getCondition() {
            return condition;
        }
        public void setCondition(Condition condition) {
            this.condition = condition;
        }
        public void setSignals(List<Signal> signals) {
            this.signals = signals;
        }
		public int getPayloadBytes() {
			return payloadBytes;
		}
		public List<Signal> getSignals() {
			return signals;
		}
    }

    /**
     * A single bit test for a Variant. It has getters only, and nothing in this code assigns its
     * fields apart from deserialization.
     */
    public static class Condition {
        private int bit;
        private boolean value;
		public int getBit() {
			return bit;
		}
		public boolean isValue() {
			return value;
		}
    }

    /**
     * One named signal within a variant. lsb, msb, dataType and parameter are exposed read-only
     * here.
     */
    public static class Signal {
        private String name;
        private int lsb;
        private int msb;
        private String dataType;
        private Parameter parameter;
		public String getName() {
			return name;
		}
		public int getLsb() {
			return lsb;
		}
		public int getMsb() {
			return msb;
		}
		public String getDataType() {
			return dataType;
		}
		public Parameter getParameter() {
			return parameter;
		}
    }

    public static class Parameter {
        private String type;
        private Map<String, String> values;
        private List<ParameterCondition> conditions;
        
        public List<ParameterCondition> getConditions() {
            return conditions;
        }
        public void setConditions(List<ParameterCondition> conditions) {
            this.conditions = conditions;
        }
        public void setType(String type) {
            this.type = type;
        }
        public String getType() {
            return type;
        }
        public void setValues(Map<String, String> values) {
            this.values = values;
        }
        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Conditions are checked in list order and the first applicable one is returned. A
         * condition with no bit placed early would hide every condition after it. Example: for
         * [bit 3 == true, no bit] and data[0] = 0x00, bit 3 reads false, so the second condition
         * is returned.
         */
        public ParameterCondition getMatchingCondition(byte[] data) {
            if (conditions != null && !conditions.isEmpty()) {
                for (ParameterCondition condition : conditions) {
                    // A null bit means the condition applies without any test.
                    if (condition.getBit() == null) {
                        // No condition, always use it
                        return condition;
                    }
                    int byteIndex = condition.getBit() / 8;
                    int bitIndex = condition.getBit() % 8;
                    // This uses the same byte and bit arithmetic as Variant.matches, so data must
                    // reach byte getBit() / 8.
                    boolean bitValue = (data[byteIndex] & (1 << bitIndex)) != 0;
                    if (bitValue == condition.isValue()) {
                        return condition;
                    }
                }
                // No condition was applicable
                return null;
            }
            // A null or empty conditions list also yields null, so callers cannot tell this from
            // "none applied".
            return null;
        }
        public static class ParameterCondition {
            /**
             * Boxed so that a missing bit in the JSON stays null and marks the condition as
             * unconditional. The value field is compared only when bit is set.
             */
            private Integer bit;
            private boolean value;
            private long denominator;
            private long numerator;
            private float offset;
            private float rangeLow;
            private float rangeHigh;
            private String unit;
    
            public long getDenominator() {
                return denominator;
            }
            public long getNumerator() {
                return numerator;
            }
            public float getOffset() {
                return offset;
            }
            public float getRangeLow() {
                return rangeLow;
            }
            public float getRangeHigh() {
                return rangeHigh;
            }
            public String getUnit() {
                return unit;
            }
            public Integer getBit() {
                return bit;
            }
            public boolean isValue() {
                return value;
            }
        }
    }
}

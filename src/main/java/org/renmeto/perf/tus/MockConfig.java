package org.renmeto.perf.tus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * MockBench takes only the common TUSConfig keys.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MockConfig extends TUSConfig {
}

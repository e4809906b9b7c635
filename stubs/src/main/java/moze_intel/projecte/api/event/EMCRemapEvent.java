// Stand-in for ProjectE's event, posted after each mapping run has stored its values.
package moze_intel.projecte.api.event;

public final class EMCRemapEvent {
}

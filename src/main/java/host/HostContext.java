package host;

/** The screen that hosts the web app and its bridge; MainActivity is the one host. */
public interface HostContext {
}

// Stand-in for Jenkins core, which is not served here.
package hudson.model;

public final class Result {

    /**
     * Only two of Jenkins' results exist here; UNSTABLE, NOT_BUILT and ABORTED are absent.
     */
    public static final Result SUCCESS = new Result("SUCCESS");
    public static final Result FAILURE = new Result("FAILURE");

    private final String name;

    private Result(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}

// Stand-in for the platform's kd.bos.context.RequestContext: the account and user of the current thread's request.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private final String accountId;
    private final Long currUserId;

    public RequestContext(String accountId, Long currUserId) {
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getCurrUserId() {
        return currUserId;
    }
}

package emds.epi.decl.partner;

import java.io.Serializable;

/**
 * One assignment of a partner abonement's variable mapping: the target variable and the expression (with its language) that gives its value, for the request or the response.
 */
public class DispatchMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String target;
    private String expression;
    private String language;
    private boolean request;

    public DispatchMapping()
    {
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public boolean isRequest()
    {
        return request;
    }

    public void setRequest(boolean request)
    {
        this.request = request;
    }
}

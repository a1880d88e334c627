/*
 * Dispatches DSL-described transactions to protocol invokers and builds runtime classes from
 * fluent call text. A single lazily created instance holds the invoker list and a Gson parser set
 * up with CodeSvTypeFactory. The constructor fills the invoker list with one HTTP invoker. The
 * invoke and invokeWithHttps paths ask each invoker in turn whether it handles the protocol, hand
 * the work to the first that does, and throw InvokeException when none does. investigateNode turns
 * a JSON tree into method-call text, naming each call with generateMethodName, and createClass
 * compiles such text with Javassist into a class with a virtualized method.
 * invoke(ClassTxnDefinition, String) runs a transaction method on a new instance of a named class.
 */
package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.transaction.ClassTxnDefinition;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokerFactory {
    private static Logger logger = LoggerFactory.getLogger(InvokerFactory.class);

    /**
     * Created on the first getInstance call; the constructor is private, so this is the only way
     * to obtain an instance.
     */
    private static InvokerFactory INSTANCE;

    private List<Invoker> invokers = new ArrayList<>();
    private Gson gson;

    private InvokerFactory() {
        // This is the only invoker added, so dispatch by protocol succeeds only when this invoker
        // accepts the protocol.
        invokers.add(new HttpTransactionVerificationBuilder.HttpInvoker());
        gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CodeSvTypeFactory())
            .create();
    }

    public static InvokerFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InvokerFactory();
        }
        return INSTANCE;
    }

    public void invoke(String className, JsonNode node) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            if (invoker.canHandleProtocol(node)) {
                invoker.invoke(className, node);
                return;
            }
        }
        logger.error("No invoker could handle DSL file:\n {}", node);
        throw new InvokeException("There was no invoker that could handle DSL file:\n " + node);
    }

    public void invokeDefault(String className, String method, String url) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            // Unlike the other dispatch methods, this calls every invoker without asking
            // canHandleProtocol, and it returns quietly if no invoker runs.
            invoker.invokeHttpDefault(className, method, url);
        }
    }

    public void invoke(String dsl) {
        invokeWithHttps(dsl, null);
    }

    public void invokeWithHttps(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        logger.debug("Trying to find invoker for invocation of DSL");
        // The DSL text is parsed before any invoker is asked, and the protocol read from the
        // parsed object picks the invoker.
        CodeSvDsl codeSvDsl = gson.fromJson(dsl, CodeSvDsl.class);
        for (Invoker invoker : invokers) {
            if (invoker.canHandleProtocol(codeSvDsl.getProtocol())) {
                invoker.invoke(codeSvDsl, httpsConfig);
                return;
            }
        }
        logger.error("No invoker could handle DSL:\n {}", dsl);
        throw new InvokeException("There was no invoker that could handle DSL:\n " + dsl);
    }

    /**
     * methodCall is pasted verbatim as the body of public void virtualized(); CtMethod.make
     * compiles it and throws CannotCompileException if it is not valid source, and toClass then
     * loads the new class.
     */
    public Class createClass(String className, StringBuffer methodCall) throws CannotCompileException {
        ClassPool pool = ClassPool.getDefault();

        CtClass cc = pool.makeClass(className);
        StringBuffer wholeMethod = new StringBuffer();
        //adding default java method. Note that ; is necessary at the end.
        wholeMethod.append("public void virtualized() {")
            .append(methodCall)
            .append(";}");
        cc.addMethod(CtMethod.make(wholeMethod.toString(), cc));
        return cc.toClass();
    }

    /**
     * Recursively renders a JSON tree as call text: each field becomes a lowerCamelCase call whose
     * argument is the rendering of its value, and every rendering, a leaf's included, ends with
     * ')'. For example the text node "x" renders as "x") with its quotes kept, and {"baz":"x"} at
     * level 2 with prefix F renders as Fbaz("x")).
     */
    public StringBuffer investigateNode(JsonNode node, int level, String fluentInterface){
        Iterator<String> iterator= node.fieldNames();
        StringBuffer buffer = new StringBuffer();
        while(iterator.hasNext()){
            String fieldName= iterator.next();
            //if last call of previous method was ended with bracket, we need to add
            //dot before calling new method
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ')' ) {
                // Because each nested rendering ends with ')', this puts a dot between sibling
                // calls, giving a(...).b(...).
                buffer.append(".");
            }
            // level rises by one for each field descended into and is passed down, so the
            // fluentInterface prefix is added only where the counter reads 2 at that field.
            if (level == 2){
                buffer.append(fluentInterface);
            }
            buffer.append(generateMethodName(fieldName));
            
            buffer.append("(");
            //add arguments to the method
            if(node.size()>=1){
                level++;
                buffer.append(investigateNode(node.get(fieldName), level, fluentInterface));
            }   
        }
        
        // Nodes with no children, such as value nodes or an empty object, append their JSON text
        // as the argument; an empty string node adds nothing, leaving an empty call.
        if (node.size() < 1 && !node.toString().isEmpty() && !node.toString().equals("\"\"")){
            buffer.append(node.toString());
        }
        buffer.append(")");
        
        return buffer;
    }
    
    /**
     * Needs a class with an accessible no-argument constructor and a method that takes no
     * parameters; each of the four checked failures is logged and rethrown as TransactionException
     * with the cause attached.
     */
    public Object invoke(ClassTxnDefinition definition, String className)  {
        Method method = definition.getMethod();
        
        // Ignore Java access protection.
        method.setAccessible(true);

        try {
            logger.info("Invoking transaction {} from class repository {}",definition.getTxnName(), className);
            return method.invoke(Class.forName(className).newInstance());
        } catch (IllegalAccessException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " +
                className, e);
        } catch (InstantiationException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " +
                className, e);
        } catch (InvocationTargetException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " +
                className, e);
        } catch (ClassNotFoundException e) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}", definition.getTxnName(), className, e);
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " +
                className, e);
        }
    }

    /**
     * Capitalize word and then remove all spaces.
     */
    public String generateMethodName(String fieldName){
        // For "order id", capitalize gives "Order Id", removing spaces gives "OrderId", and
        // lowering the first character below gives "orderId".
        String methodName = WordUtils.capitalize(fieldName).replaceAll(" ", "");
        //Decapitalize method name, which is lowerCamelCase as opposed to UpperCamelCase
        char[] chars = methodName.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }

}

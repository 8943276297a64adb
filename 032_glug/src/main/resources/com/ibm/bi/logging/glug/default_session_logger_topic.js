{
    "topicName": "default_session",
    "loggerDefinitions": [
        { "loggerName": "session.com.ibm.bi", "level": "DEBUG" }
    ]
}
